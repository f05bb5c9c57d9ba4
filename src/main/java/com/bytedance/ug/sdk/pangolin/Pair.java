/*
 * Bundles two values into a pair that can only be made through the static factory of, with final
 * fields and value equality over both parts. ApkBlockUtils.findBlock uses it to return a block
 * buffer together with its file offset.
 */
package com.bytedance.ug.sdk.pangolin;

/**
 * Holds two values, either of which may be null. equals and hashCode compare both parts.
 */
public final class Pair<A, B> {

    private final A first;
    private final B second;

    /**
     * Private, so every instance comes from of.
     */
    private Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(final A first, final B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return this.first;
    }

    /**
     * Equals 31 * (31 + h(first)) + h(second), where null counts as 0. For example, hashes 2 and 3
     * give 31 * 33 + 3 = 1026.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        final A first = this.first;
        final int n = 31;

        int n2;
        // A null first adds 0 rather than calling hashCode, so pairs such as (null, x) hash
        // without throwing.
        if (first == null) {
            n2 = 0;
        } else {
            n2 = this.first.hashCode();
        }

        result = prime * result + n2;
        final B second = this.second;
        return n * result + (second == null ? 0 : this.second.hashCode());
    }

    /**
     * Requires the exact same runtime class, so a subclass never equals a Pair. Then compares each
     * part null-safely: two nulls match, a null and a non-null differ, and otherwise the part's
     * own equals decides. Equal pairs therefore always get equal hash codes.
     */
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            final Pair<?, ?> other = (Pair)obj;
            if (this.first == null) {
                if (other.first != null) {
                    return false;
                }
            } else if (!this.first.equals(other.first)) {
                return false;
            }

            if (this.second == null) {
                if (other.second != null) {
                    return false;
                }
            } else if (!this.second.equals(other.second)) {
                return false;
            }

            return true;
        }
    }
}

/*
 * Declares a fixed pool of empty android.app.Activity subclasses nested two levels deep: the outer
 * class holds five containers, P0 to P4, and each container holds four groups of stubs. Each stub
 * name carries a launch-mode word, then either a kind word (Default, Behind, Portrait,
 * SensorLandscape) followed by a two-digit index, or a two-digit index followed by _T. No type
 * here has fields, methods or shared state, and nothing calls anything, so there is no call order
 * to keep, and a stub's identity is its class name alone. Every stub's binary name has the form
 * com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs$Pn$Stub_..., and any lookup by name,
 * such as Class.forName, must use that spelling with dollar signs. P0 declares 56 stubs and P1
 * through P4 declare 60 each, and they differ only in how many Standard Default and Behind entries
 * they have.
 */
package com.bytedance.thanos.hotupdate.comp.activity;

import android.app.Activity;

/**
 * Outer holder with no members of its own besides P0 to P4. It is public and has the implicit
 * public constructor, but an instance carries nothing, so code reaches the stubs only through the
 * nested type names. Renaming this class, moving the package or changing the nesting changes the
 * binary name of every stub at once.
 */
public class ActivityStubs {
    /**
     * First container, with four groups of 14. Its Standard group is the smallest Standard group
     * here, with two Default and four Behind entries against four and six in P1 to P4, and its
     * other three groups match theirs exactly. P0 is itself static, because before Java 16 a
     * non-static inner class could not declare the static nested classes below.
     */
    public static class P0 {

        // placeholder activities grouped by launch mode ( standard, single top, single task, single instance )
        public static final class Stub_Standard_Default_00 extends Activity { }
        /**
         * Each stub is public so it can be reached from outside the package. It is static so its
         * implicit no-argument constructor takes no enclosing instance and can be invoked
         * reflectively with no arguments. It is final so it cannot be subclassed. The empty body
         * adds no behavior, and every lifecycle method is inherited from android.app.Activity
         * unchanged.
         */
        public static final class Stub_Standard_Default_01 extends Activity { }
        /**
         * Behind entries in P0's Standard group run from 00 to 03. A name built from a kind and an
         * index exists only where that pair is listed: Standard, Behind and index 4 give
         * Stub_Standard_Behind_04, which is declared in P1 to P4 but not here, so Class.forName on
         * the P0 form of that name throws ClassNotFoundException.
         */
        public static final class Stub_Standard_Behind_00 extends Activity { }
        public static final class Stub_Standard_Behind_01 extends Activity { }
        public static final class Stub_Standard_Behind_02 extends Activity { }
        public static final class Stub_Standard_Behind_03 extends Activity { }
        /**
         * Portrait entries come in pairs, 00 and 01, in every group of every container. Only the
         * Default and Behind counts vary, and only in Standard groups. Indices are always two
         * digits and zero-padded, so index 1 is written 01, never 1.
         */
        public static final class Stub_Standard_Portrait_00 extends Activity { }
        public static final class Stub_Standard_Portrait_01 extends Activity { }
        /**
         * SensorLandscape, like Portrait, has exactly two entries per group, so each container
         * holds eight SensorLandscape stubs and there are 40 in total across all five containers.
         */
        public static final class Stub_Standard_SensorLandscape_00 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_01 extends Activity { }
        /**
         * The _T stubs reverse the usual order: the index comes before the suffix and no kind word
         * appears, so the name is Stub_, then the mode, then the index, then _T. Every group in
         * every container has four of them, 00 to 03, giving 16 per container and 80 overall.
         */
        public static final class Stub_Standard_00_T extends Activity { }
        public static final class Stub_Standard_01_T extends Activity { }
        public static final class Stub_Standard_02_T extends Activity { }
        public static final class Stub_Standard_03_T extends Activity { }


        /**
         * The SingleTop group has the same layout in all five containers: 2 Default, 4 Behind, 2
         * Portrait, 2 SensorLandscape and 4 _T entries, 14 in all. Each container declares a class
         * with this same simple name, so a single-type import can bring in only one of them, and
         * importing two of them is a compile error. Code that uses two containers must therefore
         * qualify at least one of them.
         */
        public static final class Stub_SingleTop_Default_00 extends Activity { }
        public static final class Stub_SingleTop_Default_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_00 extends Activity { }
        public static final class Stub_SingleTop_Behind_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_02 extends Activity { }
        public static final class Stub_SingleTop_Behind_03 extends Activity { }
        public static final class Stub_SingleTop_Portrait_00 extends Activity { }
        public static final class Stub_SingleTop_Portrait_01 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTop_00_T extends Activity { }
        public static final class Stub_SingleTop_01_T extends Activity { }
        public static final class Stub_SingleTop_02_T extends Activity { }
        public static final class Stub_SingleTop_03_T extends Activity { }


        /**
         * The SingleTask group has 14 entries in the same 2, 4, 2, 2, 4 split. As with every stub
         * here, the Java code records nothing about launch behavior: the mode word exists only in
         * the class name, so any launch setting tied to it lies outside these classes.
         */
        public static final class Stub_SingleTask_Default_00 extends Activity { }
        public static final class Stub_SingleTask_Default_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_00 extends Activity { }
        public static final class Stub_SingleTask_Behind_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_02 extends Activity { }
        public static final class Stub_SingleTask_Behind_03 extends Activity { }
        public static final class Stub_SingleTask_Portrait_00 extends Activity { }
        public static final class Stub_SingleTask_Portrait_01 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTask_00_T extends Activity { }
        public static final class Stub_SingleTask_01_T extends Activity { }
        public static final class Stub_SingleTask_02_T extends Activity { }
        public static final class Stub_SingleTask_03_T extends Activity { }


        /**
         * The SingleInstance group comes last in each container and has the same 14 entries
         * everywhere, so across P0 to P4 it accounts for 70 stubs.
         */
        public static final class Stub_SingleInstance_Default_00 extends Activity { }
        public static final class Stub_SingleInstance_Default_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_00 extends Activity { }
        public static final class Stub_SingleInstance_Behind_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_02 extends Activity { }
        public static final class Stub_SingleInstance_Behind_03 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_00 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_01 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleInstance_00_T extends Activity { }
        public static final class Stub_SingleInstance_01_T extends Activity { }
        public static final class Stub_SingleInstance_02_T extends Activity { }
        public static final class Stub_SingleInstance_03_T extends Activity { }








    }

    /**
     * P1 is the first of four containers with identical contents, each holding 60 stubs: 18 in
     * Standard and 14 in each other group. They reuse every simple name from P0 and add six more,
     * so a stub name valid in P0 is valid in each of them, but not the other way round.
     */
    public static class P1 {

        // placeholder activities grouped by launch mode ( standard, single top, single task, single instance )
        public static final class Stub_Standard_Default_00 extends Activity { }
        public static final class Stub_Standard_Default_01 extends Activity { }
        /**
         * Default_02 and Default_03 appear only in the Standard groups of P1 to P4; in every
         * SingleTop, SingleTask and SingleInstance group, and in P0's Standard group, Default
         * stops at 01. Here, any Standard Default index from 0 to 3 maps to a declared class.
         */
        public static final class Stub_Standard_Default_02 extends Activity { }
        public static final class Stub_Standard_Default_03 extends Activity { }
        public static final class Stub_Standard_Behind_00 extends Activity { }
        public static final class Stub_Standard_Behind_01 extends Activity { }
        public static final class Stub_Standard_Behind_02 extends Activity { }
        public static final class Stub_Standard_Behind_03 extends Activity { }
        /**
         * Behind_04 and Behind_05 likewise exist only in the Standard groups of P1 to P4, so
         * Behind has six entries there while every other group keeps four, 00 to 03. This Standard
         * group therefore counts 4 plus 6 plus 2 plus 2 plus 4, which is 18.
         */
        public static final class Stub_Standard_Behind_04 extends Activity { }
        public static final class Stub_Standard_Behind_05 extends Activity { }
        public static final class Stub_Standard_Portrait_00 extends Activity { }
        public static final class Stub_Standard_Portrait_01 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_00 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_01 extends Activity { }
        /**
         * The Standard _T entries keep their four-entry range even though Default and Behind grow
         * in this group, so adding entries to one kind never shifts the indices of another.
         */
        public static final class Stub_Standard_00_T extends Activity { }
        public static final class Stub_Standard_01_T extends Activity { }
        public static final class Stub_Standard_02_T extends Activity { }
        public static final class Stub_Standard_03_T extends Activity { }


        /**
         * P1's SingleTop group has the same names and counts as P0's. Only the enclosing container
         * differs, which makes them distinct types with distinct binary names, such as
         * ActivityStubs$P0$Stub_SingleTop_Default_00 and
         * ActivityStubs$P1$Stub_SingleTop_Default_00.
         */
        public static final class Stub_SingleTop_Default_00 extends Activity { }
        public static final class Stub_SingleTop_Default_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_00 extends Activity { }
        public static final class Stub_SingleTop_Behind_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_02 extends Activity { }
        public static final class Stub_SingleTop_Behind_03 extends Activity { }
        public static final class Stub_SingleTop_Portrait_00 extends Activity { }
        public static final class Stub_SingleTop_Portrait_01 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTop_00_T extends Activity { }
        public static final class Stub_SingleTop_01_T extends Activity { }
        public static final class Stub_SingleTop_02_T extends Activity { }
        public static final class Stub_SingleTop_03_T extends Activity { }


        /**
         * A Class object such as P1.Stub_SingleTask_Default_00.class is never equal to the
         * same-named class from another container. Comparisons by Class object therefore tell
         * containers apart, while comparisons by getSimpleName cannot, since both return
         * Stub_SingleTask_Default_00.
         */
        public static final class Stub_SingleTask_Default_00 extends Activity { }
        public static final class Stub_SingleTask_Default_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_00 extends Activity { }
        public static final class Stub_SingleTask_Behind_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_02 extends Activity { }
        public static final class Stub_SingleTask_Behind_03 extends Activity { }
        public static final class Stub_SingleTask_Portrait_00 extends Activity { }
        public static final class Stub_SingleTask_Portrait_01 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTask_00_T extends Activity { }
        public static final class Stub_SingleTask_01_T extends Activity { }
        public static final class Stub_SingleTask_02_T extends Activity { }
        public static final class Stub_SingleTask_03_T extends Activity { }


        /**
         * The last group of P1. Like every group, it ends with the four _T entries, so the last
         * class declared in each container is Stub_SingleInstance_03_T.
         */
        public static final class Stub_SingleInstance_Default_00 extends Activity { }
        public static final class Stub_SingleInstance_Default_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_00 extends Activity { }
        public static final class Stub_SingleInstance_Behind_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_02 extends Activity { }
        public static final class Stub_SingleInstance_Behind_03 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_00 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_01 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleInstance_00_T extends Activity { }
        public static final class Stub_SingleInstance_01_T extends Activity { }
        public static final class Stub_SingleInstance_02_T extends Activity { }
        public static final class Stub_SingleInstance_03_T extends Activity { }








    }

    /**
     * The third container has the same 60-entry layout as P1. Its body matches P1, P3 and P4 line
     * for line, and the only difference between their matching binary names is the digit after P.
     */
    public static class P2 {

        // placeholder activities grouped by launch mode ( standard, single top, single task, single instance )
        public static final class Stub_Standard_Default_00 extends Activity { }
        public static final class Stub_Standard_Default_01 extends Activity { }
        public static final class Stub_Standard_Default_02 extends Activity { }
        public static final class Stub_Standard_Default_03 extends Activity { }
        public static final class Stub_Standard_Behind_00 extends Activity { }
        public static final class Stub_Standard_Behind_01 extends Activity { }
        public static final class Stub_Standard_Behind_02 extends Activity { }
        public static final class Stub_Standard_Behind_03 extends Activity { }
        public static final class Stub_Standard_Behind_04 extends Activity { }
        public static final class Stub_Standard_Behind_05 extends Activity { }
        public static final class Stub_Standard_Portrait_00 extends Activity { }
        public static final class Stub_Standard_Portrait_01 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_00 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_01 extends Activity { }
        public static final class Stub_Standard_00_T extends Activity { }
        public static final class Stub_Standard_01_T extends Activity { }
        public static final class Stub_Standard_02_T extends Activity { }
        public static final class Stub_Standard_03_T extends Activity { }


        public static final class Stub_SingleTop_Default_00 extends Activity { }
        public static final class Stub_SingleTop_Default_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_00 extends Activity { }
        public static final class Stub_SingleTop_Behind_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_02 extends Activity { }
        public static final class Stub_SingleTop_Behind_03 extends Activity { }
        public static final class Stub_SingleTop_Portrait_00 extends Activity { }
        public static final class Stub_SingleTop_Portrait_01 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTop_00_T extends Activity { }
        public static final class Stub_SingleTop_01_T extends Activity { }
        public static final class Stub_SingleTop_02_T extends Activity { }
        public static final class Stub_SingleTop_03_T extends Activity { }


        public static final class Stub_SingleTask_Default_00 extends Activity { }
        public static final class Stub_SingleTask_Default_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_00 extends Activity { }
        public static final class Stub_SingleTask_Behind_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_02 extends Activity { }
        public static final class Stub_SingleTask_Behind_03 extends Activity { }
        public static final class Stub_SingleTask_Portrait_00 extends Activity { }
        public static final class Stub_SingleTask_Portrait_01 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTask_00_T extends Activity { }
        public static final class Stub_SingleTask_01_T extends Activity { }
        public static final class Stub_SingleTask_02_T extends Activity { }
        public static final class Stub_SingleTask_03_T extends Activity { }


        public static final class Stub_SingleInstance_Default_00 extends Activity { }
        public static final class Stub_SingleInstance_Default_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_00 extends Activity { }
        public static final class Stub_SingleInstance_Behind_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_02 extends Activity { }
        public static final class Stub_SingleInstance_Behind_03 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_00 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_01 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleInstance_00_T extends Activity { }
        public static final class Stub_SingleInstance_01_T extends Activity { }
        public static final class Stub_SingleInstance_02_T extends Activity { }
        public static final class Stub_SingleInstance_03_T extends Activity { }








    }

    /**
     * The fourth container again has the 60-entry layout. Containers are numbered P0 to P4 without
     * gaps, so a container name formed from a digit 0 to 4 resolves to a declared class, while P5
     * or higher does not.
     */
    public static class P3 {

        // placeholder activities grouped by launch mode ( standard, single top, single task, single instance )
        public static final class Stub_Standard_Default_00 extends Activity { }
        public static final class Stub_Standard_Default_01 extends Activity { }
        public static final class Stub_Standard_Default_02 extends Activity { }
        public static final class Stub_Standard_Default_03 extends Activity { }
        public static final class Stub_Standard_Behind_00 extends Activity { }
        public static final class Stub_Standard_Behind_01 extends Activity { }
        public static final class Stub_Standard_Behind_02 extends Activity { }
        public static final class Stub_Standard_Behind_03 extends Activity { }
        public static final class Stub_Standard_Behind_04 extends Activity { }
        public static final class Stub_Standard_Behind_05 extends Activity { }
        public static final class Stub_Standard_Portrait_00 extends Activity { }
        public static final class Stub_Standard_Portrait_01 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_00 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_01 extends Activity { }
        public static final class Stub_Standard_00_T extends Activity { }
        public static final class Stub_Standard_01_T extends Activity { }
        public static final class Stub_Standard_02_T extends Activity { }
        public static final class Stub_Standard_03_T extends Activity { }


        public static final class Stub_SingleTop_Default_00 extends Activity { }
        public static final class Stub_SingleTop_Default_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_00 extends Activity { }
        public static final class Stub_SingleTop_Behind_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_02 extends Activity { }
        public static final class Stub_SingleTop_Behind_03 extends Activity { }
        public static final class Stub_SingleTop_Portrait_00 extends Activity { }
        public static final class Stub_SingleTop_Portrait_01 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTop_00_T extends Activity { }
        public static final class Stub_SingleTop_01_T extends Activity { }
        public static final class Stub_SingleTop_02_T extends Activity { }
        public static final class Stub_SingleTop_03_T extends Activity { }


        public static final class Stub_SingleTask_Default_00 extends Activity { }
        public static final class Stub_SingleTask_Default_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_00 extends Activity { }
        public static final class Stub_SingleTask_Behind_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_02 extends Activity { }
        public static final class Stub_SingleTask_Behind_03 extends Activity { }
        public static final class Stub_SingleTask_Portrait_00 extends Activity { }
        public static final class Stub_SingleTask_Portrait_01 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTask_00_T extends Activity { }
        public static final class Stub_SingleTask_01_T extends Activity { }
        public static final class Stub_SingleTask_02_T extends Activity { }
        public static final class Stub_SingleTask_03_T extends Activity { }


        public static final class Stub_SingleInstance_Default_00 extends Activity { }
        public static final class Stub_SingleInstance_Default_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_00 extends Activity { }
        public static final class Stub_SingleInstance_Behind_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_02 extends Activity { }
        public static final class Stub_SingleInstance_Behind_03 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_00 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_01 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleInstance_00_T extends Activity { }
        public static final class Stub_SingleInstance_01_T extends Activity { }
        public static final class Stub_SingleInstance_02_T extends Activity { }
        public static final class Stub_SingleInstance_03_T extends Activity { }








    }

    /**
     * The last container has the same 60 stubs as P1 to P3. ActivityStubs declares nothing after
     * it, so this pool of classes is fixed at compile time.
     */
    public static class P4 {

        // placeholder activities grouped by launch mode ( standard, single top, single task, single instance )
        public static final class Stub_Standard_Default_00 extends Activity { }
        public static final class Stub_Standard_Default_01 extends Activity { }
        public static final class Stub_Standard_Default_02 extends Activity { }
        public static final class Stub_Standard_Default_03 extends Activity { }
        public static final class Stub_Standard_Behind_00 extends Activity { }
        public static final class Stub_Standard_Behind_01 extends Activity { }
        public static final class Stub_Standard_Behind_02 extends Activity { }
        public static final class Stub_Standard_Behind_03 extends Activity { }
        public static final class Stub_Standard_Behind_04 extends Activity { }
        public static final class Stub_Standard_Behind_05 extends Activity { }
        public static final class Stub_Standard_Portrait_00 extends Activity { }
        public static final class Stub_Standard_Portrait_01 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_00 extends Activity { }
        public static final class Stub_Standard_SensorLandscape_01 extends Activity { }
        public static final class Stub_Standard_00_T extends Activity { }
        public static final class Stub_Standard_01_T extends Activity { }
        public static final class Stub_Standard_02_T extends Activity { }
        public static final class Stub_Standard_03_T extends Activity { }


        public static final class Stub_SingleTop_Default_00 extends Activity { }
        public static final class Stub_SingleTop_Default_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_00 extends Activity { }
        public static final class Stub_SingleTop_Behind_01 extends Activity { }
        public static final class Stub_SingleTop_Behind_02 extends Activity { }
        public static final class Stub_SingleTop_Behind_03 extends Activity { }
        public static final class Stub_SingleTop_Portrait_00 extends Activity { }
        public static final class Stub_SingleTop_Portrait_01 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTop_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTop_00_T extends Activity { }
        public static final class Stub_SingleTop_01_T extends Activity { }
        public static final class Stub_SingleTop_02_T extends Activity { }
        public static final class Stub_SingleTop_03_T extends Activity { }


        public static final class Stub_SingleTask_Default_00 extends Activity { }
        public static final class Stub_SingleTask_Default_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_00 extends Activity { }
        public static final class Stub_SingleTask_Behind_01 extends Activity { }
        public static final class Stub_SingleTask_Behind_02 extends Activity { }
        public static final class Stub_SingleTask_Behind_03 extends Activity { }
        public static final class Stub_SingleTask_Portrait_00 extends Activity { }
        public static final class Stub_SingleTask_Portrait_01 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleTask_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleTask_00_T extends Activity { }
        public static final class Stub_SingleTask_01_T extends Activity { }
        public static final class Stub_SingleTask_02_T extends Activity { }
        public static final class Stub_SingleTask_03_T extends Activity { }


        public static final class Stub_SingleInstance_Default_00 extends Activity { }
        public static final class Stub_SingleInstance_Default_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_00 extends Activity { }
        public static final class Stub_SingleInstance_Behind_01 extends Activity { }
        public static final class Stub_SingleInstance_Behind_02 extends Activity { }
        public static final class Stub_SingleInstance_Behind_03 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_00 extends Activity { }
        public static final class Stub_SingleInstance_Portrait_01 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_00 extends Activity { }
        public static final class Stub_SingleInstance_SensorLandscape_01 extends Activity { }
        public static final class Stub_SingleInstance_00_T extends Activity { }
        public static final class Stub_SingleInstance_01_T extends Activity { }
        public static final class Stub_SingleInstance_02_T extends Activity { }
        /**
         * This is the last stub in the file. P4's groups total 18 plus 14 times 3, which is 60,
         * and the five containers together give 56 plus 4 times 60, which is 296 stubs.
         */
        public static final class Stub_SingleInstance_03_T extends Activity { }








    }
}

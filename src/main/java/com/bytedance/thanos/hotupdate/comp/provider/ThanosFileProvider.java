/*
 * A FileProvider subclass with no members, so it keeps FileProvider's behavior.
 */
package com.bytedance.thanos.hotupdate.comp.provider;

import androidx.core.content.FileProvider;

public class ThanosFileProvider extends FileProvider {
}

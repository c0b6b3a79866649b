/*
 * Per-folder options; null css, template, list or readOnly fall back to global settings.
 */
package net.obnevex.nrepo;

public class FolderMapping {
    String webPath;
    String path;
    String css;
    String template;
    Boolean list;
    Boolean readOnly;
}

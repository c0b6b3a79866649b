/*
 * Merges one folder mapping with global settings: list, readOnly, css and template each take the
 * mapping's value when it is set and fall back to the settings value when it is null. The
 * mapping's path and webPath are copied unchanged, and the full web path is built once by the
 * settings.
 */
package net.obnevex.nrepo;

public class FolderConfig {

    private boolean list;
    private boolean readOnly;
    private String css;
    private String template;
    private String path;
    private String webPath;
    private String webPathFull;

    public FolderConfig(FolderMapping folderMapping, MainRepoServletSettings settings) {
        // A null Boolean in the mapping means unset, so the settings value applies instead.
        this.list = folderMapping.list != null ? folderMapping.list : settings.list;
        this.readOnly = folderMapping.readOnly != null ? folderMapping.readOnly : settings.readOnly;
        this.css = folderMapping.css != null ? folderMapping.css : settings.css;
        this.template = folderMapping.template != null ? folderMapping.template : settings.template;
        this.path = folderMapping.path;
        this.webPath = folderMapping.webPath;
        this.webPathFull = settings.buildPath(folderMapping.webPath);
    }

    public String webPathFull() {
        return webPathFull;
    }

    public String path() {
        return path;
    }

    public String webPath() {
        return webPath;
    }

    public boolean list() {
        return list;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public String css() {
        return css;
    }

    public String template() {
        return template;
    }
}

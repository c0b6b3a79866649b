/*
 * Decides whether an HTTP request may access or see a web resource, using ACL settings kept per
 * folder root. Both checks share one cache of root configurations keyed by the folder's file path,
 * which is filled lazily and kept for the life of the instance. A resource whose canonical path
 * ends in the ACL extension is refused before any ACL entry is consulted; otherwise the entry for
 * that path is asked about the user resolved from the request.
 */
package net.obnevex.nrepo.secu;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obnevex.nrepo.FolderConfig;
import net.obnevex.nrepo.WebResource;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NStringUtils;

public class SimpleSecu {
    public static final String ACL_EXT = ".acl";
    /**
     * Ends in ACL_EXT, so canAccess and canSee refuse to serve this users file like any other ACL
     * file.
     */
    public static final String USERS = ".nrepo-users" + ACL_EXT;
    public static final UserPrincipal ANONYMOUS = new Anonymous();

    public final Map<String, RootACLConfig> aclMaps = new ConcurrentHashMap<>();

    private RootACLConfig aclMap(WebResource resource) {
        FolderConfig folderConfig = resource.folderConfig();
        String root = folderConfig.path();
        String wroot = folderConfig.webPath();
        String wrootFull = folderConfig.webPathFull();
        // Keyed by root path only, so the web paths given by the first resource seen under a root
        // are the ones kept for it.
        return aclMaps.computeIfAbsent(root, x -> new RootACLConfig(Paths.get(root), wroot, wrootFull));
    }

    public boolean canAccess(HttpServletRequest request, WebResource resource) {
        RootACLConfig map = aclMap(resource);
        Path p = Paths.get(resource.getCanonicalPath());
        // String.endsWith is case sensitive, so only the exact lowercase extension is refused
        // here.
        if (resource.getCanonicalPath().endsWith(ACL_EXT)) {
            //no one can see
            return false;
        }
        AclEntry e = map.entry(p);
        return e.canAccess(map.resolveUser(request));
    }

    public boolean canSee(HttpServletRequest request, WebResource resource) {
        RootACLConfig map = aclMap(resource);
        Path p = Paths.get(resource.getCanonicalPath());
        if (resource.getCanonicalPath().endsWith(ACL_EXT)) {
            //no one can see
            return false;
        }
        AclEntry e = map.entry(p);
        return e.canSee(map.resolveUser(request));
    }

    public static String normalizeUsername(String n) {
        return NNameFormat.KEBAB_CASE.format(NStringUtils.strip(n));
    }
}

/*
 * Mutable holder for the strings that HtmlJsonRenderer substitutes into the listing template.
 */
package net.obnevex.nrepo.renderers;

public class PageContext {

    public String repositoryName;
    public String repositoryDescription;
    public String applicationServerName;
    public String applicationServerVersion;
    public String copyrightsYear;
    public String copyrightsOwner;
    public String uri;

}

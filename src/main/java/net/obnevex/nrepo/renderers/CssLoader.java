/*
 * Empty public class in the renderers package that declares no members.
 */
package net.obnevex.nrepo.renderers;

public class CssLoader {
}

/*
 * The two permissions an ACL rule grants. When parsed, ACCESS always brings SEE with it.
 */
package net.obnevex.nrepo.secu;

public enum Perm {
    SEE,
    ACCESS
}

/*
 * Gives helpers the servlet settings, logging, date formatter, aclCache and mapped resource lookup
 * without depending on a concrete servlet class.
 */
package net.obnevex.nrepo;

import jakarta.servlet.ServletContext;

import java.time.format.DateTimeFormatter;

import net.obnevex.nrepo.secu.SimpleSecu;

public interface WithConfig {

    DateTimeFormatter formatter();

    SimpleSecu aclCache();

    MainRepoServletSettings settings();

    void log(String msg);

    void log(String msg, Throwable t);

    ServletContext getServletContext();

    WebResource getMappedResource(String baseMappedPath);
}

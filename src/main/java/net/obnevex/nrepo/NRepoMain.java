/*
 * Serves HTTP on port 8080 on every network interface by deploying MainRepoServlet in an embedded
 * Undertow servlet container. main passes the arguments to NAppBuilder, and run builds the
 * deployment, starts the server and prints a banner.
 */
package net.obnevex.nrepo;

import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;

import jakarta.servlet.ServletException;

import net.obnevex.nuts.app.NAppBuilder;
import net.obnevex.nuts.app.NAppDefinition;
import net.obnevex.nuts.app.NAppRunner;
import net.obnevex.nuts.core.NWorkspace;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.text.NTextArt;
import net.obnevex.nuts.util.NExceptions;

@NAppDefinition
public class NRepoMain {

    public static void main(String[] args) {
        NAppBuilder.of(args)
                .run();
    }

    @NAppRunner
    public void run() {
        DeploymentInfo di = Servlets.deployment()
                .setClassLoader(NWorkspace.of().getBootClassLoader())
                .setContextPath("/")
                .setDeploymentName("nrepo.war")
                .addServlet(Servlets.servlet("my", MainRepoServlet.class).addMapping("/*"));
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(di);
        // deploy() must come before start(), whose returned handler serves the listener's
        // requests.
        manager.deploy();
        Undertow server = null;
        try {
            server = Undertow.builder()
                    .addHttpListener(8080, "0.0.0.0")
                    .setHandler(manager.start())
                    .build();
        } catch (ServletException e) {
            // ServletException is checked and run declares none, so it is rethrown unchecked.
            throw NExceptions.ofUncheckedException(e);
        }
        server.start();
        // The banner is printed only once start() has returned without an exception.
        NOut.println(NTextArt.of().getTextRenderer().get().render(NText.of("NRepo")));
    }

}

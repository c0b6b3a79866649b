// Stand-in for the maker's nuts library (not served by any registry): logs through java.util.logging.
package net.obnevex.nuts.log;

import java.util.logging.Logger;

import net.obnevex.nuts.text.NMsg;

public class NLog {
    private final Logger logger;

    private NLog(Logger logger) {
        this.logger = logger;
    }

    public static NLog of(Class<?> type) {
        return new NLog(Logger.getLogger(type.getName()));
    }

    public void log(NMsg msg) {
        logger.log(msg.getLevel(), msg.toString());
    }
}

package com.zalvadex.common.tools;

import java.util.logging.Logger;

/**
 * The one logger of the program.
 */
public class Log {
	public static final Logger logger = Logger.getLogger("com.zalvadex");
}

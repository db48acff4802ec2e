package com.minezo.util;

import java.util.Properties;

/**
 * The settings that config items read, by full key.
 */
public class Props extends Properties {
}

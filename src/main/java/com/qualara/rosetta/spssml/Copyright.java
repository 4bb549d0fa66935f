package com.qualara.rosetta.spssml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Copyright notice carried by a class.
 */
@Target(ElementType.TYPE)
public @interface Copyright {
	String value();
}

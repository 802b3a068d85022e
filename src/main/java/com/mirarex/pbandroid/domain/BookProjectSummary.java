/*
 * Empty serializable base type that carries no fields beyond its serialVersionUID.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * Base of BookProject.
 */
public class BookProjectSummary implements Serializable {

	private static final long serialVersionUID = 1L;
}

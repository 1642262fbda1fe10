/*
 * Checks that cloning an SmlParamOld keeps its URL and title.
 */
package com.lanretix.ar.satch.satchviewer.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SmlParamOldTest {

	@Test
	public void cloneCopiesTheParameters() throws Exception {
		SmlParamOld param = new SmlParamOld("http://viewer.example/index.sml");
		param.setTitle("title");
		// clone returns Object, hence the casts below.
		Object copy = param.clone();
		assertEquals("http://viewer.example/index.sml", ((SmlParamOld) copy).getUrl());
		assertEquals("title", ((SmlParamOld) copy).getTitle());
	}
}

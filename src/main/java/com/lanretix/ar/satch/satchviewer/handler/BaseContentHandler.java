package com.lanretix.ar.satch.satchviewer.handler;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAXでXMLを解析するハンドラの基底クラス
 */
public abstract class BaseContentHandler extends DefaultHandler {
}

package com.velmeren.isskit.Webservice;

import com.velmeren.isskit.Helpers.ICException;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A web task whose answer is an XML document; its request body (if any) is XML text.
 */
public class XmlTask extends WebTask {
    private static final String XML_ENCODING = "UTF-8";

    public XmlTask(int method, Map<String, Object> params) {
        super(method, null, params);
    }

    protected String getXmlEncoding() {
        return XML_ENCODING;
    }

    @Override
    protected String getBodyContentType() {
        return "text/xml; charset=" + getXmlEncoding().toLowerCase();
    }

    @Override
    protected void onResponseReceived(String response) {
        Element root;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response.getBytes(Charset.forName(getXmlEncoding()))));
            root = document.getDocumentElement();
        } catch (Exception e) {
            onError(new ICException("Invalid XML response from the server", e));
            return;
        }

        if (isReceivedResponseValid(root)) {
            onReceivedValidXml(root);
        }
    }

    /**
     * A false answer ends the task here; an override that rejects the answer reports why.
     */
    protected boolean isReceivedResponseValid(Element root) {
        return root != null;
    }

    protected void onReceivedValidXml(Element root) {
        notifyListenerOfFinish();
    }
}

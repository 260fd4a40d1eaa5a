/*
 * Parses the answer as a DOM document and passes the root element through a validity check to
 * onReceivedValidXml, which by default reports the task finished. The body string is turned back
 * into bytes with getXmlEncoding before parsing. The same encoding also names the charset of the
 * request content type, so an override changes both. External entities and external DTD loading
 * are turned off where the parser supports it. Any parse failure, including an empty or null body,
 * fails the task with the parser's exception as cause.
 */
package com.velmeren.isskit.Webservice;

import com.velmeren.isskit.Helpers.ICException;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A web task whose answer is an XML document; its request body (if any) is XML text.
 */
public class XmlTask extends WebTask {
    private static final String XML_ENCODING = "UTF-8";

    public XmlTask(int method, Map<String, Object> params) {
        // With no resource, the request goes to the base URL alone.
        super(method, null, params);
    }

    protected String getXmlEncoding() {
        return XML_ENCODING;
    }

    @Override
    protected String getBodyContentType() {
        // With the default encoding, this gives "text/xml; charset=utf-8".
        return "text/xml; charset=" + getXmlEncoding().toLowerCase();
    }

    @Override
    protected void onResponseReceived(String response) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // A new factory and builder for every answer, so no parser state is shared between
            // tasks.
            Document document = factory.newDocumentBuilder()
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

    /**
     * A feature the parser rejects is skipped, so parsing still runs, only without that setting.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException ignored) {
            // The parser does not know this feature.
        }
    }
}

/*
 * Sends name-value pairs to a host over plain HTTP and reads back a flat XML reply as name-value
 * pairs. Callers store request pairs with setRequestVar, run process, then read results with
 * getResponseVar. process turns requestVars into a query string, appends it to the URL for GET or
 * writes it as a form body for POST, rejects any status of 300 or more, and hands the joined body
 * to parseXmlResponse, which refills responseVars. requestVars is kept across calls to process,
 * while responseVars is cleared at each parse.
 */
package com.pax.poslink;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebService {
    public enum METHOD {
        GET,
        POST,
    }

    private String host = "";
    private METHOD method = METHOD.GET;
    private Map<String, String> requestVars = new HashMap<String,String>();
    private Map<String, String> responseVars = new HashMap<String,String>();


    public WebService(String host) {
        this.host = host;
    }

    public WebService(String host, METHOD m) {
        this.host = host;
        this.method = m;
    }

    /**
     * Joins each pair as key=value& in HashMap iteration order, then drops the final '&': {a=1,
     * b=2} gives "a=1&b=2" or "b=2&a=1", and an empty map gives "".
     */
    private String buildQueryString() {
        String queryString = new String("");
        for (Map.Entry<String, String> entry : requestVars.entrySet()) {
            queryString = queryString + entry.getKey() + "=" + entry.getValue() + "&";
        }
        if (!queryString.isEmpty() && queryString.charAt(queryString.length() - 1) == '&') {
            return queryString.substring(0, queryString.length() - 1);
        } else {
            return queryString;
        }
    }

    /**
     * An absent name gets null from the map, not ""; the catch returns "" only if the lookup
     * itself throws.
     */
    public String getResponseVar(String name) {
        try {
            return responseVars.get(name);
        } catch (Exception e) {
            Log.exceptionLog(e);
            return "";
        }

    }

    public int process() throws Exception {
        String reqUrl = "http://" + host;
        if (method == METHOD.GET) {
            reqUrl += "?" + buildQueryString();
        }

        URL url = new URL(reqUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        if (method == METHOD.POST) {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body has to be written and flushed before getResponseCode, which sends the
            // request and waits for the reply.
            PrintWriter writer = new PrintWriter(conn.getOutputStream());
            writer.print(buildQueryString());
            writer.flush();
        }
        if (conn.getResponseCode() >= 300) {
            int errCode = conn.getResponseCode();
            conn.disconnect();
            throw new Exception("HTTP Request is not success, Response code is " + errCode);
        }

        StringBuffer respBuf = new StringBuffer();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } catch (IOException e) {
            Log.exceptionLog(e);
            conn.disconnect();
            throw new Exception("system error: BufferedReader");
        }
        String line = "";
        // readLine strips line endings, so the lines are joined with no separator before parsing.
        while ((line = reader.readLine()) != null) {
            respBuf.append(line);
        }

        conn.disconnect();
        String respStr = respBuf.toString();
        // The parse result is not checked: on malformed XML the failure is only logged,
        // responseVars may be left empty, and 0 is still returned.
        parseXmlResponse(respStr);
        return 0;
    }

    /**
     * A repeated name replaces the earlier value.
     */
    public boolean setRequestVar(String name, String value) {
        try {
            requestVars.put(name, value);
            return true;
        } catch (Exception e) {
            Log.exceptionLog(e);
            return false;
        }
    }

    private boolean parseXmlResponse(String respStr) {
        ByteArrayInputStream xmlBuf = new ByteArrayInputStream(respStr.getBytes());
        responseVars.clear();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Features are set on the factory before newDocumentBuilder, because the builder takes
            // its settings at the moment it is made.
            disableExternalEntities(factory);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(xmlBuf);
            Element root = document.getDocumentElement();
            NodeList items = root.getChildNodes();
            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);
                // Only direct element children of the root are kept, skipping text between them;
                // getTextContent joins all text under a nested element, and a repeated tag name
                // keeps its last value.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    responseVars.put(node.getNodeName(), node.getTextContent());
                }
            }

        }catch (Exception e) {
            Log.exceptionLog(e);
            return false;
        }
        return true;
    }

    // Keeps the parser from fetching external entities and DTDs; unsupported features are skipped.
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ignored) {
        }
    }
}

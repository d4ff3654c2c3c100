/*
 * Wraps a caller-built dom4j payload in a SOAP envelope, POSTs it to url with Basic auth and any
 * web view cookie, and turns the XML reply into nested maps. callService builds and sends the
 * request, then hands the reply to parsedom4jXMLDoc. parsedom4jXMLDoc calls parseElement
 * recursively for each element. Set app, url and dom4jpayload before calling callService, because
 * it reads all three. Failures never throw out of callService; they come back as a "faultstring"
 * entry.
 */
package com.pelnobex.campusm.connection;

import android.webkit.CookieManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.iharder.Base64;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Posts a request payload to a campus web service in a SOAP envelope and parses the answer.
 */
public class ServiceConnect {

	public cmApp app;
	public String url;
	public Document dom4jpayload;
	/** Basic auth of the service; the defaults authBasicUser / authBasicPass when not set. */
	public String basicAuthUser;
	public String basicAuthPassword;
	/** Proxy settings of the service details; requests go straight to url. */
	public String proxyAddress;
	public String proxyKey;
	public String proxyUrl;
	public boolean uniProxy;

	/**
	 * @return the parsed SOAP body (see parsedom4jXMLDoc); a map with "faultstring" when the call
	 *         fails or the service answers with a SOAP fault.
	 */
	public HashMap<String, Object> callService() {
		// Created before the try so that the catch always has a map to put "faultstring" into,
		// even when the request fails before any reply is parsed.
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			Document envelope = DocumentHelper.createDocument();
			Namespace soap = new Namespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
			// A copy of the payload root is added because a dom4j element that already belongs to
			// the payload document cannot take a second parent. The caller's document is left
			// unchanged.
			envelope.addElement(new QName("Envelope", soap)).addElement(new QName("Body", soap)).add(dom4jpayload.getRootElement().createCopy());
			String userpass = basicAuthUser != null ? basicAuthUser + ":" + basicAuthPassword
					: app.defaults.getProperty("authBasicUser") + ":" + app.defaults.getProperty("authBasicPass");
			HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(url, "POST");
			// The header value is "Basic " followed by the Base64 of the UTF-8 bytes of
			// "user:password".
			connection.addRequestProperty("Authorization", "Basic " + Base64.encodeBytes(userpass.getBytes("UTF-8")));
			connection.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// an SSO session signed in through the web view travels as its cookie
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				connection.addRequestProperty("Cookie", cookie);
			}
			// The envelope is written in full before the reply is asked for. Its result is then
			// read as XML by SAXReader.
			connection.getOutputStream().write(envelope.asXML().getBytes("UTF-8"));
			result = parsedom4jXMLDoc(new SAXReader().read(HttpClientGenerator.openConnectionCheckRedirects(connection)));
			if (result.get("Fault") != null) {
				// Copies the fault text to the top level, so callers test one key for both cases.
				// WebApp still tells a SOAP fault from a transport failure by the "Fault" key that
				// stays in the map.
				result.put("faultstring", ((HashMap<String, Object>) result.get("Fault")).get("faultstring"));
			}
		} catch (Exception e) {
			// Any failure in building, sending, reading or parsing ends up here as the exception's
			// toString text.
			e.printStackTrace();
			result.put("faultstring", e.toString());
		}
		return result;
	}

	/**
	 * Turns a SOAP response (or a plain XML document) into nested maps, keyed by the children of
	 * the SOAP body (or by the root element): a leaf gives its text, an element whose several
	 * children share one name gives an ArrayList of them, any other element a HashMap.
	 */
	public static HashMap<String, Object> parsedom4jXMLDoc(Document document) {
		Element root = document.getRootElement();
		// Looks for a direct child named "Body", matched by local name. A plain document without a
		// SOAP envelope has none and takes the first branch.
		Element body = root.element("Body");
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (body == null) {
			map.put(root.getName(), parseElement(root));
		} else {
			// Each body child becomes its own top-level key; two body children with the same name
			// keep only the last one.
			for (Element element : body.elements()) {
				map.put(element.getName(), parseElement(element));
			}
		}
		return map;
	}

	/**
	 * Text for a leaf, an ArrayList for a repeated-name group, otherwise a HashMap, built
	 * recursively.
	 */
	private static Object parseElement(Element element) {
		List<Element> children = element.elements();
		if (children.isEmpty()) {
			return element.getText();
		}
		// For <items><item>1</item><item>2</item></items> both children are named "item" (2 == 2),
		// so the result is the list ["1","2"]. A single <item> gives the map {item="1"}, because
		// at least two children are needed for a list.
		if (children.size() > 1 && element.elements(children.get(0).getName()).size() == children.size()) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Element child : children) {
				list.add(parseElement(child));
			}
			return list;
		}
		// Mixed names land here. For <r><a>1</a><b>2</b><a>3</a></r>, "a" counts 2 of 3, so the
		// result is a map in which a is "3", since the later put wins.
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Element child : children) {
			map.put(child.getName(), parseElement(child));
		}
		return map;
	}
}

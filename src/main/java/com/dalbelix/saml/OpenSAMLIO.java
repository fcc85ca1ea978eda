package com.dalbelix.saml;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Writes OpenSAML objects as DOM elements and XML text. The objects come from
 * OpenSAMLObjectBuilder, whose loading bootstraps OpenSAML and fills the marshaller factory.
 */
public class OpenSAMLIO {
	/**
	 * An object that already has a DOM (one that was marshalled or unmarshalled before) gets that
	 * DOM back, brought up to date with any later changes.
	 */
	public static Element marshall(XMLObject object) throws MarshallingException {
		Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(object);
		if (marshaller == null)
			throw new MarshallingException("no marshaller for " + object.getElementQName());
		return marshaller.marshall(object);
	}

	/**
	 * The compact XML of the object's element, with the namespace declarations it needs and no
	 * XML declaration.
	 */
	public static String toXML(XMLObject object) throws MarshallingException {
		return XMLHelper.nodeToString(marshall(object));
	}
}

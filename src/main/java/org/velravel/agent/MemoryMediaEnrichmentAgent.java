/*
 * Enriches the object elements of an incoming XML text message with attributes drawn from the
 * stored media metadata of each object's first referenced resource, then publishes the whole
 * modified document. Image resources mark the object as a picture and pass through
 * processImageMetadata, which copies EXIF capture date and GPS position into Dublin Core
 * attributes. Video resources mark the object as a movie. Any exception abandons the message, so
 * nothing is published for it.
 */
package org.velravel.agent;

import java.util.Date;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.velravel.messages.MessageFactory;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.util.Misc;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An VelraVel message enricher that derived metadata attributes from the raw
 * EXIF data
 */
public class MemoryMediaEnrichmentAgent extends AbstractConfiguredAgent {

	protected static Logger logger = Logger
			.getLogger(MemoryMediaEnrichmentAgent.class);

	@Override
	public void onMessage(Message inMessage) {
		// Non-text messages are dropped without any log entry.
		if (inMessage instanceof TextMessage) {
			TextMessage origMessage = (TextMessage) inMessage;

			try {
				String collection = origMessage.getStringProperty("collection");
				StoreCollectionBackend store = StoreCollectionBackend
						.getCollectionStore(collection);

				Document objectDoc = MessageFactory
						.getContentAsDocument(origMessage);

				NodeList list = objectDoc.getElementsByTagNameNS(
						"http://velravel.org/ns/200905/VelraVel", "object");

				logger.debug("Found " + list.getLength()
						+ " object(s) to be enriched "
						+ "by analyzing the the EXIF data of their content image");

				for (int i = 0; i < list.getLength(); i++) {
					Element objectEl = (Element) list.item(i);

					NodeList rList = objectEl.getElementsByTagNameNS(
							"http://velravel.org/ns/200905/VelraVel", "resource");
					// Only the first resource child is read; an object with none skips straight to
					// the enriched stamp.
					if (rList.getLength() > 0) {

						Element resourceRefEl = (Element) rList.item(0);

						String resourceId = resourceRefEl
								.getAttributeNS(
										"http://velravel.org/ns/200905/VelraVel",
										"ref");

						logger.debug("resource id =  " + resourceId);

						XMLObject resourceDataFile = store
								.lookupResourceMetaData(resourceId);

						// a resource with no meta data leaves its object as it is, and the others enriched
						Document mediaDoc = resourceDataFile.getSource() == null ? null : resourceDataFile.getDocument();
						if (mediaDoc == null) {
							logger.error("No meta data for embedded resource "
									+ resourceId + " found");
							// Continuing here also skips the enriched timestamp below, so such an
							// object keeps no trace of this pass.
							continue;
						}

						NodeList mdList = mediaDoc.getElementsByTagNameNS(
								"http://velravel.org/ns/201103/media/",
								"metadata");

						// If the metadata document has no metadata element, item(0) is null and
						// the next call throws, which the outer catch turns into dropping the
						// whole message.
						Element resourceEl = (Element) mdList.item(0);
						String mediaType = resourceEl.getAttributeNS(
								"http://velravel.org/ns/201103/media/",
								"mediaType");

						// Any other media type, including an empty attribute, adds no type and
						// only gets the timestamp.
						if ("image".equals(mediaType)) {

							objectEl.setAttributeNS(
									"http://109lab.com/ns/categories/content/memory",
									"memory:type", "picture");

							processImageMetadata(resourceEl, objectEl);

						} else if ("video".equals(mediaType)) {

							objectEl.setAttributeNS(
									"http://109lab.com/ns/categories/content/memory",
									"memory:type", "movie");

						}
					}

					// Reached for every object except those skipped above, whether or not a type
					// was set.
					objectEl.setAttributeNS(
							"http://109lab.com/ns/categories/content/memory",
							"memory:enriched", Misc.formatDate(new Date()));

				}

				TextMessage resultMessage = controlSession
						.createTextMessage(XMLHelper.serialize(objectDoc));
				resultMessage.setStringProperty("collection", collection);
				resultMessage.setBooleanProperty("soft", true);

				publishResult(resultMessage);

			} catch (Exception e) {
				// Failures are only logged; no partial result is published.
				logger.error(e);
			}

		}

	}

	/**
	 * getAttributeNS returns an empty string for an absent attribute, which is why each value is
	 * tested against "".
	 */
	public void processImageMetadata(Element resource, Element object) {

		String dateIn = resource.getAttributeNS(
				"http://velravel.org/ns/exif/", "DateTimeOriginal");

		if (!"".equals(dateIn)) {

			Date date = Misc.parseDate(dateIn);
			String dateOut = Misc.formatDate(date);

			// The single capture instant is written as an interval from itself to itself, e.g.
			// "d/d" when the formatted date is d.
			object.setAttributeNS("http://purl.org/dc/terms",
					"dc:temporal", dateOut + "/" + dateOut);

		}

		String latitudeRef = resource.getAttributeNS(
				"http://velravel.org/ns/exif/", "GPSLatitudeRef");

		String latitude = resource.getAttributeNS(
				"http://velravel.org/ns/exif/", "GPSLatitude");

		String longitudeRef = resource.getAttributeNS(
				"http://velravel.org/ns/exif/", "GPSLongitudeRef");

		String longitude = resource.getAttributeNS(
				"http://velravel.org/ns/exif/", "GPSLongitude");

		// Both coordinates are required; the reference values are passed on even when empty.
		if (!"".equals(latitude) && !"".equals(longitude)) {

			logger.debug("location info : " + latitude + " " + longitude);

			String locOut = Misc.formatLocation(latitudeRef, latitude,
					longitudeRef, longitude);

			logger.debug("formatted location info : " + locOut);

			object.setAttributeNS("http://purl.org/dc/terms",
					"dc:spatial", locOut);
		}

	}

}

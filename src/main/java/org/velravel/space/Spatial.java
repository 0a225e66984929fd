package org.velravel.space;

import org.w3c.dom.Element;

public class Spatial {

	String latitude;
	String longitude;
	String name;
	String city;
	String state;
	String country;

	/**
	 * Reads coordinates and place names from namespaced attributes. Without a comma in the spatial
	 * value, latitude and longitude stay null. For example, "48.85,2.35" gives latitude "48.85"
	 * and longitude "2.35", both kept as text.
	 */
	public static Spatial parse(Element e) {
		Spatial spatial = new Spatial();
		// spatial attribute holds "latitude,longitude"
		String dcSpatial = e.getAttributeNS("http://purl.org/dc/terms", "spatial");
		int idx = dcSpatial.indexOf(',');
		if (idx >= 0) {
			spatial.latitude = dcSpatial.substring(0, idx);
			spatial.longitude = dcSpatial.substring(idx + 1);
		}
		spatial.name = e.getAttributeNS("http://www.geonames.org/ontology#", "name");

		spatial.city = e.getAttributeNS("http://wiki.openstreetmap.org/wiki/Key:addr", "city");
		spatial.state = e.getAttributeNS("http://wiki.openstreetmap.org/wiki/Key:addr", "state");
		spatial.country = e.getAttributeNS("http://wiki.openstreetmap.org/wiki/Key:addr", "country");
		return spatial;
	}

	/**
	 * Get the finest location name for this point in the world.
	 * 
	 * @return Finest location name for this point.
	 */
	public String getFinestLocationName() {
		// absent attributes come back from the DOM as empty strings
		if (name != null && name.length() > 0) {
			return name;
		} else if (city != null && city.length() > 0) {
			return city;
		} else if (state != null && state.length() > 0) {
			return state;
		} else if (country != null && country.length() > 0) {
			return country;
		} else {
			return null;
		}
	}
}

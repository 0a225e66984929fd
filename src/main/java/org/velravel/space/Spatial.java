package org.velravel.space;

import org.w3c.dom.Element;

public class Spatial {

	String latitude;
	String longitude;
	String name;
	String city;
	String state;
	String country;

	public static Spatial parse(Element e) {
		Spatial spacial = new Spatial();
		// spatial attribute holds "latitude,longitude"
		String dcSpacial = e.getAttributeNS("http://purl.org/dc/terms", "spatial");
		int idx = dcSpacial.indexOf(',');
		if (idx >= 0) {
			spacial.latitude = dcSpacial.substring(0, idx);
			spacial.longitude = dcSpacial.substring(idx + 1);
		}
		spacial.name = e.getAttributeNS("http://www.geonames.org/ontology#", "name");

		spacial.city = e.getAttributeNS("http://wiki.openstreetmap.org/wiki/Key:addr", "city");
		spacial.state = e.getAttributeNS("http://wiki.openstreetmap.org/wiki/Key:addr", "state");
		spacial.country = e.getAttributeNS("http://wiki.openstreetmap.org/wiki/Key:addr", "country");
		return spacial;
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

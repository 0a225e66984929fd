package org.velravel.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;

/**
 * A term qualified by a namespace URI. Equality and hash use the canonical "{namespace}term"
 * string.
 */
public class UnambiguousTerm {
	final static Pattern shortNotationPattern = Pattern.compile("^\\{([^}]+)\\}(.*)$"); 
	
	URI namespace;
	String term;
	
	public UnambiguousTerm(String uri, String term) throws InvalidTermNotation {
		try {
			this.namespace = new URI (uri);
		} catch (URISyntaxException e) {
			throw new InvalidTermNotation (e);
		}
		this.term = term;
	}

	public UnambiguousTerm(URI namespace, String term) {
		this.namespace = namespace;
		this.term = term;
	}

	/**
	 * Accepts only canonical notation; "prefix:term" throws.
	 */
	public UnambiguousTerm (String shortNotation) throws InvalidTermNotation {
		initFromCanonicalNotation (shortNotation);
	}

	private void initFromCanonicalNotation(String shortNotation)
			throws InvalidTermNotation {
		Matcher matcher = shortNotationPattern.matcher(shortNotation);
		if (matcher.matches ()) {
			try {
				this.namespace = new URI(matcher.group(1));
			} catch (URISyntaxException e) {
				throw new InvalidTermNotation(shortNotation);
			}
			this.term = matcher.group(2);
		}
		else
			throw new InvalidTermNotation (shortNotation);
	}
	
	/**
	 * Tries "prefix:term" first and falls back to canonical notation when there is no colon after
	 * the first character or the prefix is unbound.
	 */
	public UnambiguousTerm(String anyNotation, NamespaceContext nc) throws InvalidTermNotation  {
		int colonIndex = anyNotation.indexOf(':');
		if (colonIndex > 0) {
			String prefix = anyNotation.substring(0,colonIndex);
			String ns = nc.getNamespaceURI(prefix);
			if (ns != null) {
				try {
					this.namespace = new URI (ns);
				} catch (URISyntaxException e) {
					throw new InvalidTermNotation(anyNotation);
				}
				this.term = anyNotation.substring(colonIndex+1);
			}			
		}

		if (this.namespace == null) {
			initFromCanonicalNotation (anyNotation);
		}
		
		// Guarantees both fields are set after construction; the term may still be empty.
		if (this.term == null || this.namespace == null) {
			throw new InvalidTermNotation (anyNotation);
		}
	}
	
	public URI getNamespace() {
		return this.namespace;
	}
	
	public String getTerm () {
		return this.term;
	}

	public String toString() {
		return getCanonicalNotation();
	}

	/**
	 * Canonical notation: "{namespace}term".
	 */
	private String getCanonicalNotation() {
		return "{" + this.namespace + "}" + this.term;
	}

	
	/**
	 * This is the XML notation. XML notation only works if a 
	 * prefix has been allocated for the namespaces involved in this
	 * term.
	 * Returns canonical notation if no prefix has been allocated
	 */
	public String getXMLNotation(NamespaceContext nc) {
		// lookup prefix for namespace
		String prefix = nc.getPrefix(this.namespace.toString());
		if (prefix != null ) {			
			// okay
			return prefix + ":" + this.term; 
		}
		else {
			// sorry no prefix allocated
			return getCanonicalNotation();
		}
	}
	
	/**
	 * Compact representation of an unambiguous term; same as the XML notation,
	 * which falls back to canonical notation if no prefix has been allocated
	 */
	public String getCompactNotation (NamespaceContext nc) {
		return getXMLNotation (nc);		
	}
	
	/**
	 * Index notation can be used as a shorthand to refer to an unambiguous term.
	 * Currently the same as index V1 notation.
	 */
	public String getIndexNotation (NamespaceContext nc) {
		return getIndexV1Notation (nc);
	}
	
	public String getIndexV1Notation (NamespaceContext nc) {
		return getCanonicalNotation();
	}
	
	/**
	 * Puts the bound prefix inside the braces, e.g. "{oml}object", and falls back to the URI. Only
	 * parse() reads this form back, since the string constructor needs a URI inside the braces.
	 */
	public String getIndexV2Notation(NamespaceContext nc) {
		String nsRepresentative = nc.getPrefix(this.namespace.toString());
		if (nsRepresentative == null)
			nsRepresentative = this.namespace.toString();
		return "{" + nsRepresentative + "}" + this.term;
	}
	
	@Override
	public boolean equals(Object other) {
		// Equality compares string forms, so hashCode must keep hashing the same toString().
		return other != null && this.toString().equals(other.toString());
	}
	
	@Override
	public int hashCode() {
		int hash = this.toString().hashCode();
		return hash;
	}
	
	/**
	 * Parses "{uri-or-prefix}term" or "prefix:term".
	 * @param categoryURIorPrefix
	 * @param nc
	 * @throws InvalidTermNotation 
	 */
	public static UnambiguousTerm parse(String categoryURIorPrefix, NamespaceContext nc) throws InvalidTermNotation {
		Matcher matcher = shortNotationPattern.matcher(categoryURIorPrefix);
		if (matcher.matches ()) {
			String uriORprefix = matcher.group(1);
			// The braced text is tried as a prefix first and is taken as a literal URI only when
			// unbound.
			String namespace = nc.getNamespaceURI(uriORprefix);
			if (namespace == null) {
				// then it must be a uri already, since it cannot be resolved into a uri
				namespace = uriORprefix;
			}
			try {
				return new UnambiguousTerm (new URI (namespace), matcher.group(2));
			} catch (URISyntaxException e) {
				throw new InvalidTermNotation(categoryURIorPrefix);
			}
		}
		int p = categoryURIorPrefix.indexOf(':');
		if (p > 0) {
			// treat the part before the colon as a prefix
			String prefix = categoryURIorPrefix.substring(0,p);
			String term = categoryURIorPrefix.substring(p + 1);
			String namespace = nc.getNamespaceURI(prefix);
			if (namespace == null) // not a known prefix
				throw new InvalidTermNotation(categoryURIorPrefix);
			// The string constructor turns an invalid namespace URI into InvalidTermNotation.
			return new UnambiguousTerm (namespace, term);
		}
		throw new InvalidTermNotation(categoryURIorPrefix);
	}
	
}

/*
 * Turns an incoming Camel message into a Lucene query and sort order for a search, plus paging
 * values. The constructor reads paging headers right away. The first call to getQuery or
 * getSortFields then runs analyzeMessage, which merges the query, exclude, category and storeId
 * headers with an optional XML body holding oml:query, oml:filter and oml:sort elements. Scored
 * clauses go into one BooleanQuery, or a MatchAllDocsQuery when there are none, and all filter
 * clauses wrap it through a single BooleanFilter. The result is kept in the prepared fields, so
 * later calls reuse it.
 */
package org.velravel.search;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.apache.camel.Message;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanFilter;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilterClause;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixFilter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.search.TermsFilter;
import org.velravel.category.CategoryConfiguration;
import org.velravel.common.OMLTools;
import org.velravel.common.TermFactory;
import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;
import org.velravel.ns.OML;
import org.velravel.ns.categories.Group;
import org.velravel.xml.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchRequestWrapper {
    /**
     * Instance logger, created once per wrapper rather than shared statically.
     */
    Logger logger = Logger.getLogger(SearchRequestWrapper.class);
	
	/**
	 * Header names read from the request message; the category and storeId headers are looked up
	 * with literal names instead.
	 */
	public static class Mapping {
		public static final String PAGE_SIZE = "pageSize";
		public static final String PAGE  = "page";
		public static final String USER_QUERY = "query";
        public static final String EXCLUDE = "exclude";
	};

	/**
	 * Source of both the headers and the XML body; the body is read only during analyzeMessage.
	 */
	Message requestMessage;
	
	int page;
	int pageSize;
    /**
     * Null means analysis has not yet completed; analyzeMessage uses it as its only guard, so it
     * also marks whether preparedSortFields is ready.
     */
    Query preparedQuery = null;
    /**
     * Set in the same pass as preparedQuery; once analysis succeeds it is an empty array, not
     * null, when the body has no sort elements.
     */
    SortField[] preparedSortFields = null;

	public SearchRequestWrapper (Message requestMessage) {
		this.requestMessage = requestMessage;
		
		// A missing or empty header gives page 1, and "3" gives 3; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException out of the constructor.
		String pageStr = requestMessage.getHeader(Mapping.PAGE, String.class);
		this.page = (pageStr != null && !"".equals(pageStr))? Integer.parseInt(pageStr) : 1;

		String pageSizeStr = requestMessage.getHeader(Mapping.PAGE_SIZE, String.class);
		// Defaults to 10 under the same rules as page; zero or negative values are kept unchecked.
		this.pageSize = (pageSizeStr != null && ! "".equals(pageSizeStr))? Integer.parseInt(pageSizeStr) : 10;
	}
	
	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}
		
	/**
	 * Builds the query lazily on first use; a ParseException can come from parsing free text in an
	 * oml:query element.
	 */
	public Query getQuery() throws ParseException {
        analyzeMessage();
        return preparedQuery;
	}
	
	/**
	 * Shares one analysis pass with getQuery, so whichever is called first builds both results.
	 */
	public SortField[] getSortFields() throws ParseException {
        analyzeMessage();
        return preparedSortFields;
    }

    private void analyzeMessage() throws ParseException {
        // If a ParseException escapes part way, preparedQuery stays null and the next call redoes
        // the whole analysis from scratch.
        if ( preparedQuery == null ) {

            // Collected here and combined at the end into one BooleanFilter, each keeping its own
            // occur rule.
            Vector<FilterClause> filters = new Vector<FilterClause>();
            Vector<SortField> sortFields = new Vector<SortField>();

            // All scored clauses are added as SHOULD, so a document needs to match only one of
            // them.
            Vector<BooleanClause> subQueries = new Vector<BooleanClause>();

            String paramQuery = requestMessage.getHeader(Mapping.USER_QUERY, String.class);

            if ( paramQuery != null ) {
				// The whole header becomes one unanalyzed term, so "red shoes" matches only an
				// indexed token equal to "red shoes" exactly.
				subQueries.add(new BooleanClause(new TermQuery(new Term("content", paramQuery)), BooleanClause.Occur.SHOULD));
			}

            String exclude = requestMessage.getHeader(Mapping.EXCLUDE, String.class);
            if ( exclude != null ) {
                // Splits on runs of spaces, so "a  b" yields the ids "a" and "b".
                String[] excludes = exclude.split("[ ]+");
                for ( String oid : excludes ) {
                    logger.info("Explicitely excluding : "+oid);
                    // Each excluded id gets its own MUST_NOT clause on the store-id field, the
                    // same field the storeId header filters on.
                    FieldCacheTermsFilter excludeFilter = new FieldCacheTermsFilter(OML.storeIdField.toString(), new String[] { oid });
					filters.add(new FilterClause(excludeFilter, BooleanClause.Occur.MUST_NOT));
                }
			}

            // The category may match either the object's own category field or the group's
            // category field; the two SHOULD clauses are nested in one MUST clause so at least one
            // has to hold.
            String category = requestMessage.getHeader("category", String.class);
			if ( category!= null ) {
                logger.info("Limiting to cateogry : "+category);
				FieldCacheTermsFilter categoryFilter = new FieldCacheTermsFilter(OML.categoryField.toString(), new String[] { category });
				FieldCacheTermsFilter groupInnerCategory = new FieldCacheTermsFilter(Group.categoryField.toString(), new String[] { category });
                BooleanFilter filter = new BooleanFilter();
                filter.add(new FilterClause(categoryFilter, BooleanClause.Occur.SHOULD));
                filter.add(new FilterClause(groupInnerCategory, BooleanClause.Occur.SHOULD));
				FilterClause booleanFilter = new FilterClause(filter, BooleanClause.Occur.MUST);
				filters.add(booleanFilter);
			}

			String storeId = requestMessage.getHeader("storeId", String.class);
			if ( storeId != null ) {
				logger.info("Limiting the object store-id : "+storeId);
				FieldCacheTermsFilter storeIdFilter = new FieldCacheTermsFilter(OML.storeIdField.toString(), new String[] { storeId });
				filters.add(new FilterClause(storeIdFilter, BooleanClause.Occur.MUST));
			}

            // When the body is null, only the headers shape the query and the sort array ends up
            // empty.
            Document doc = requestMessage.getBody(Document.class);

			// Collects a description of every value and bound filter, logged once after all filter
			// elements are read.
			StringBuffer filterBuffer = new StringBuffer("Filters:");

            if ( doc != null) {
                // An XPath error is logged and swallowed, and clauses built before it are still
                // used.
                try {
					// Looking up for the xquery clulse
					NodeList contentNodeList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), doc, "/oml:search/oml:query" );
					for ( int i=0; i<contentNodeList.getLength(); i++ ) {
                        Element contentEl = (Element)contentNodeList.item(i);

                        // Removes colons and parentheses before query parsing, so "title:(a b)"
                        // becomes "titlea b"; the oml:value branch uses raw text instead.
                        String contentText = contentEl.getTextContent().replaceAll("[:\\(\\)]+","");

						UnambiguousTerm field = OMLTools.getUnambiguousTermForAttribute(contentEl.getAttributeNodeNS("http://velravel.org/ns/200905/VelraVel", "field"));
                        String fieldQName = field.getIndexNotation(TermFactory.getNamespaceContext());
						// A missing or non-numeric boost makes parseInt throw; the exception is
						// ignored and boost stays null.
						String boostString = contentEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "boost");
						Integer boost=null;
						if ( boostString != null ) {
							try {
								boost = Integer.parseInt(boostString);
							} catch (Exception E) {}
						}

						// With oml:value children, each value becomes an exact unanalyzed
						// TermQuery; otherwise the element text is parsed.
						NodeList valList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), contentEl, "oml:value" );
						if ( valList.getLength() > 0 ) {
                            logger.info(" Adding candidate values for field "+fieldQName + " (" +field.toString()+ ")");
							for ( int j=0; j<valList.getLength(); j++ ) {
								Element valEl = (Element)valList.item(j);
								// A value's own boost overrides the element's: element boost 2
								// with value boost 5 gives 5, and a value without one keeps 2.
								Integer localBoost = boost;
								String localBoostString = valEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "boost");
								if ( localBoostString != null ) {
									try {
										localBoost = Integer.parseInt(localBoostString);
									} catch (Exception E) {}
								}
								String value = valEl.getTextContent();
								logger.info("   + Candidate value for field "+fieldQName +" : '"+value+"'" );

                                TermQuery tQuery = new TermQuery(new Term(fieldQName, value));
								if ( localBoost != null ) {
									tQuery.setBoost(localBoost);
                                }
                                BooleanClause clause = new BooleanClause(tQuery, BooleanClause.Occur.SHOULD);
								subQueries.add(clause);
							}
						} else {
							// Free text is analyzed with StandardAnalyzer against fieldQName as
							// the default field; "red shoes" becomes two optional terms on that
							// field, since QueryParser defaults to OR.
							Analyzer analyzer = new StandardAnalyzer(org.apache.lucene.util.Version.LUCENE_30);
                            QueryParser parser = new QueryParser(org.apache.lucene.util.Version.LUCENE_30, fieldQName, analyzer);
                            Query query = parser.parse(contentText);
                            if ( boost != null ) {
                                query.setBoost(boost);
                            }
                            subQueries.add(new BooleanClause( query , BooleanClause.Occur.SHOULD));
						}
					}

					// Looking up for the xfilter clulse
					NodeList filterNodeList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), doc, "/oml:search/oml:filter" );
					for ( int i=0; i<filterNodeList.getLength(); i++ ) {
						Element filterEl = (Element)filterNodeList.item(i);

						// Filter elements without a field attribute are skipped with no log entry.
						if ( filterEl.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "field")) {
                            UnambiguousTerm field = OMLTools.getUnambiguousTermForAttribute(filterEl.getAttributeNodeNS("http://velravel.org/ns/200905/VelraVel", "field"));
                            if ( field != null) {
                                String fieldQName = field.getIndexNotation(TermFactory.getNamespaceContext());
                                // Required is the default, and any constraint value other than the
                                // three listed keeps it.
                                BooleanClause.Occur occurConstraint = BooleanClause.Occur.MUST;

                                if ( filterEl.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "constraint")) {
                                    String stringValue = filterEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "constraint");
                                    if ( "required".equals(stringValue) ) {
                                        occurConstraint = BooleanClause.Occur.MUST;
                                    } else if ( "preferred".equals(stringValue) ) {
                                        occurConstraint = BooleanClause.Occur.SHOULD;
                                    } else if ( "forbidden".equals(stringValue) ) {
                                        occurConstraint = BooleanClause.Occur.MUST_NOT;
                                    }
                                }

                                // Checking list of tokens
                                NodeList valList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), filterEl, "oml:value/text()" );
                                if ( valList.getLength() > 0 ) {
                                    boolean isMultiValueField = true;
                                    String[] acceptedTerms = new String[valList.getLength()];
                                    for ( int j=0; j<valList.getLength(); j++ ) {
                                        acceptedTerms[j] = valList.item(j).getNodeValue();
                                        if ( occurConstraint == BooleanClause.Occur.MUST_NOT ) {
                                            filterBuffer.append("\n   + Forbidden value for field "+fieldQName +" : '"+acceptedTerms[j]+"'" );
                                        } else {
                                            filterBuffer.append("\n   + Candidate value for field "+fieldQName +" : '"+acceptedTerms[j]+"'" );
                                        }
                                    }

                                    Filter filter;
                                    if ( isMultiValueField ) {
                                        // A TermsFilter matches a document holding any listed
                                        // term; under MUST_NOT this excludes documents holding any
                                        // of them.
                                        TermsFilter tfilter = new TermsFilter();
                                        for ( String value : acceptedTerms ) {
                                            tfilter.addTerm(new Term(fieldQName, value));
                                        }
                                        filter = tfilter;
                                    } else {
                                        filter = new FieldCacheTermsFilter(fieldQName,acceptedTerms);
                                    }
                                    filters.add(new FilterClause(filter,occurConstraint));
                                }

                                // Checking upper & lower bounds
                                NodeList lbList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), filterEl, "oml:lower-bound" );
                                NodeList ubList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), filterEl, "oml:upper-bound" );
                                // A single bound gives an open-ended range, with the missing side
                                // passed as null; lower "a" alone keeps terms from "a" upward.
                                // Terms compare as strings, so "10" sorts before "9".
                                if ( lbList.getLength() > 0 || ubList.getLength() > 0) {
                                    String lowerBound = null;
                                    String upperBound = null;
                                    // Bounds are inclusive unless bound-type is exactly "exclude".
                                    boolean loInclusive = true;
                                    boolean upInclusive = true;
                                    if ( lbList.getLength()>0 ) {
                                        // Only the first lower-bound element is used; extra ones
                                        // are ignored.
                                        Element lowerEl = (Element)lbList.item(0);
                                        lowerBound = lowerEl.getTextContent();
                                        if ( lowerEl.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "bound-type")) {
                                            loInclusive = !"exclude".equals(lowerEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "bound-type"));
                                        }
                                        filterBuffer.append("\n   > Lower bound value for field "+fieldQName +" : '"+lowerBound+"' (inclusive: "+loInclusive+")" );
                                    }
                                    if ( ubList.getLength()>0 ) {
                                        Element upperEl = (Element)ubList.item(0);
                                        upperBound = upperEl.getTextContent();
                                        if ( upperEl.hasAttributeNS("http://velravel.org/ns/200905/VelraVel", "bound-type")) {
                                            upInclusive = !"exclude".equals(upperEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "bound-type"));
                                        }
                                        filterBuffer.append("\n   < Upper bound value for field "+fieldQName +" : '"+upperBound+"' (inclusive: "+upInclusive+")" );
                                    }
                                    // Uses the same constraint as the value filter, so a forbidden
                                    // field excludes the range as well.
                                    TermRangeFilter filter = new TermRangeFilter(fieldQName, lowerBound, upperBound, loInclusive, upInclusive);
                                    filters.add(new FilterClause(filter,occurConstraint));
                                }


                                // Checking prefix
                                NodeList prefixList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), filterEl, "oml:prefix" );
                                if ( prefixList.getLength() > 0 ) {
                                    logger.info(" Adding prefix filter for field "+fieldQName );
                                    if ( prefixList.getLength()>0 ) {
                                        // Only the first prefix element is used.
                                        Element prefixEl = (Element)prefixList.item(0);
                                        String prefix = prefixEl.getTextContent();
                                        PrefixFilter filter = new PrefixFilter(new Term(fieldQName, prefix));
                                        filters.add(new FilterClause(filter,occurConstraint));
                                        logger.info("   > Prefix for field "+fieldQName +" : '"+prefix);
                                    }
                                }
                            } else {
                                logger.warn("Couldn't determine unambiguous term for field: "+filterEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "field"));
                            }
						}
					}
					logger.info(filterBuffer.toString());

	                // Sort fields keep document order, so the first oml:sort element is the
	                // primary key.
	                NodeList sortNodeList = XMLHelper.xpathLookupNodes(new NamespaceHelper(), doc, "/oml:search/oml:sort" );
					for ( int i=0; i<sortNodeList.getLength(); i++ ) {
						Element sortEl = (Element)sortNodeList.item(i);

                        UnambiguousTerm field = OMLTools.getUnambiguousTermForAttribute(sortEl.getAttributeNodeNS("http://velravel.org/ns/200905/VelraVel", "field"));
                        // Sort elements whose field cannot be resolved are dropped without a log
                        // entry.
                        if ( field != null ) {
                            String fieldQName = field.getIndexNotation(TermFactory.getNamespaceContext());
                            String direction = sortEl.getAttributeNS("http://velravel.org/ns/200905/VelraVel", "order");
                            // Only the exact string "DESC" reverses order; "desc" or a missing
                            // attribute sorts ascending.
                            boolean reverse = "DESC".equals(direction);
                            // The sort type comes from CategoryConfiguration for the resolved
                            // term, so it matches how that field is configured rather than
                            // defaulting to string.
                            SortField sortField = new SortField(fieldQName, CategoryConfiguration.lookupSortType(field), reverse);
                            logger.debug("Sorting on field "+fieldQName +" "+(reverse?"descending" : "acending")  );
                            sortFields.add(sortField);
                        }
					}

                } catch (XPathExpressionException e) {
					logger.error(e);
				}
            }
            Query baseQuery;
            // With no scored clauses every document matches, so filters alone decide the result
            // set.
            if ( subQueries.size() > 0 ) {
                BooleanQuery queryParts = new BooleanQuery();
                for ( BooleanClause bc : subQueries ) {
                    queryParts.add(bc);
                }
                baseQuery = queryParts;
            } else {
                baseQuery = new MatchAllDocsQuery();
            }

            // All collected filters, from headers and body alike, are applied together through one
            // BooleanFilter around the base query.
            if ( filters.size()>0 ) {
                Iterator<FilterClause> it = filters.iterator();
                BooleanFilter bf = new BooleanFilter();
                while ( it.hasNext() ) {
                    bf.add(it.next());
                }
                preparedQuery = new FilteredQuery(baseQuery, bf);
            } else {
                preparedQuery = baseQuery;
            }
            // The array is sized exactly, so toArray fills it in place and the field stays
            // non-null after analysis.
            preparedSortFields = new SortField[sortFields.size()];
            sortFields.toArray( preparedSortFields );
        }
    }

}

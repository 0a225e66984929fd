/*
 * Builds a Lucene query from term, filter and sort requests gathered through chained calls that
 * return the builder. Terms and filters pile up in vectors until create joins them into one query,
 * while sort fields are read separately through getLuceneSort. Nothing is cleared, so later calls
 * add to earlier ones.
 */
package org.velravel.search;

import java.util.Iterator;
import java.util.Vector;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanFilter;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilterClause;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermsFilter;
import org.velravel.category.CategoryConfiguration;
import org.velravel.common.UnambiguousTerm;

/**
 * Helper for creating Lucene queries for the OML query format.
 * 
 */
public class OMLQueryBuilder
{
    Vector<FilterClause> filters    = new Vector<FilterClause>();
    Vector<SortField>    sortFields = new Vector<SortField>();
    Vector<BooleanClause> subQueries = new Vector<BooleanClause>();

    public OMLQueryBuilder addFilter(UnambiguousTerm field, String[] acceptedTerms)
    {
    	boolean isMultiValueField = true;
        Filter filter;
        if (isMultiValueField) {
            TermsFilter tfilter = new TermsFilter();
            for (String value: acceptedTerms) {
                tfilter.addTerm(new Term(field.toString(), value));
            }
            filter = tfilter;
        }
        else
            filter = new FieldCacheTermsFilter(field.toString(), acceptedTerms);

        // Each call adds a MUST clause, so separate addFilter calls combine with AND while values
        // within one call combine with OR.
        filters.add(new FilterClause(filter, BooleanClause.Occur.MUST));

        return this;
    }

    public OMLQueryBuilder addTerm(UnambiguousTerm fieldName, String fieldValue)
    {
        // With only SHOULD clauses, a document must match at least one added term, and matching
        // more of them raises its score.
        subQueries.add(new BooleanClause(new TermQuery(new Term(fieldName.toString(), fieldValue)), BooleanClause.Occur.SHOULD));
        return this;
    }

    public OMLQueryBuilder addSort(UnambiguousTerm fieldName)
    {
        addSort(fieldName, true);
        return this;
    }

    public OMLQueryBuilder addSort(UnambiguousTerm fieldName, boolean ascending)
    {
        // The reverse flag is the negation of ascending, so addSort(field) sorts ascending; the
        // sort type comes from the field's category configuration.
        SortField sortField = new SortField(fieldName.toString(), CategoryConfiguration.lookupSortType(fieldName), !ascending);
        sortFields.add(sortField);
        return this;
    }

    public Query create()
    {
        Query userQuery     = null;
        
        if (subQueries.size() > 0) {
        	BooleanQuery queryParts = new BooleanQuery();
            for (BooleanClause  bc: subQueries) {
            	queryParts.add(bc);
            }
            userQuery = queryParts;
        }
        else
        	userQuery = new MatchAllDocsQuery();

        // Attach filters
        if (filters.size() > 0) {
            Iterator<FilterClause> it = filters.iterator();
            BooleanFilter bf = new BooleanFilter();
            while (it.hasNext()) {
                bf.add(it.next());
            }
            // Filters restrict which documents match without changing their scores.
            userQuery = new FilteredQuery(userQuery, bf);
        }

        return userQuery;
    }

    public SortField[] getLuceneSort()
    {
        // Sort fields keep the order they were added in, so the first one added has the highest
        // priority.
        return sortFields.toArray(new SortField[sortFields.size()]);
    }
}

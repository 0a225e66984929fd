/*
 * Finds task objects that are due and not yet started in the collection named by the "collection"
 * header. A filter keeps only the task category, an empty started field, and a next-run value from
 * the last year up to now. Results are sorted by priority, highest first, and the store's search
 * output becomes the out body.
 */
package org.velravel.agent;

import com.zalsanex.ns.categories.Task;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanFilter;
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.apache.lucene.search.FilterClause;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeFilter;
import org.velravel.category.CategoryConfiguration;
import org.velravel.ns.OML;
import org.velravel.store.StoreCollectionBackend;
import org.velravel.store.StoreException;
import org.velravel.util.Misc;

/*
 * inspect frontend request for task processing and return a "task"
 */
public class TaskSearchBean implements Processor {

	static Logger logger = Logger.getLogger(TaskSearchBean.class);
	
	public TaskSearchBean () {
		
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		
		Message inMessage = exchange.getIn();
		Message outMessage = exchange.getOut();
		
		Writer writer = new StringWriter();
		
		//determine collection of the task
		String collection = (String) inMessage.getHeader("collection");
		
		//grab the store and search for "task"
		StoreCollectionBackend store = StoreCollectionBackend.getCollectionStore(collection);
		
		Date now = new Date();
		// still considered a task if it hasn't launched in the last year
		Date oneYearAgo = new Date();
		// getYear counts years since 1900, so this keeps the same day and time one year earlier,
		// for example year value 124 becoming 123.
		oneYearAgo.setYear(now.getYear() - 1);

		// Every clause is MUST, so a document has to pass all three filters.
		BooleanFilter filter = new BooleanFilter();
		
		// where (atts.category = 'http://109lab.com/ns/categories/processing/task')
		filter.add( new FilterClause( new FieldCacheTermsFilter(OML.categoryField.toString(), new String [] {"http://109lab.com/ns/categories/processing/task"} ), BooleanClause.Occur.MUST ) );		
		//and (atts.{Task.startedField} is empty)
		filter.add( new FilterClause( new FieldCacheTermsFilter(Task.startedField.toString(), new String[]{""}), BooleanClause.Occur.MUST)); 
		//and (oneYearAgo < nextRun <= now)
		filter.add( new FilterClause( new TermRangeFilter(Task.nextRunField.toString(), Misc.formatDate(oneYearAgo), Misc.formatDate(now), false, true), BooleanClause.Occur.MUST) );
		
		// MatchAllDocsQuery has no restriction of its own, so the filter alone decides which
		// documents match.
		Query finalQuery = new FilteredQuery(new MatchAllDocsQuery(), filter);
		//sort by prio
		SortField[] sort = new SortField[]{
				new SortField(Task.priorityField.toString(),
						CategoryConfiguration.lookupSortType(Task.priorityField), true)
		};
		
		// The sort flag true reverses the priority order, putting the highest priority first. The
		// sort type comes from CategoryConfiguration for the priority field.
		try {
			store.search(finalQuery, writer, 1, 10, sort, null, false);
			outMessage.setBody(writer.toString());
		} catch (IOException e) {
			// An IOException from the search is rethrown wrapped in a StoreException, and the out
			// body is set only when the search succeeds.
			throw new StoreException(e);
		}
		
	}

}

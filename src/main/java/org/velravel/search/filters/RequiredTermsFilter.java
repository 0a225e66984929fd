/*
 * Restricts search results to documents that contain at least a configured number of distinct
 * terms from a set. Terms are collected with addTerm before the filter is applied. getDocIdSet
 * then walks each term's postings once and keeps a ladder of bit sets, where missing[k] holds
 * documents seen with at least minOccurs minus k of the terms so far.
 */
package org.velravel.search.filters;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

public class RequiredTermsFilter extends Filter{
	private static final long serialVersionUID = 1L;
	/**
	 * A TreeSet drops duplicate terms, so a term added twice counts once, and it gives equals and
	 * hashCode a fixed iteration order.
	 */
	Set<Term> terms = new TreeSet<Term>();
	int minOccurs = 1;
	public RequiredTermsFilter(int termsRequired){
		minOccurs = termsRequired;
	}
	
	public void addTerm(Term term){
		terms.add(term);
	}
	
	public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
		OpenBitSet[] missing = new OpenBitSet[minOccurs];
		for(int i=0;i<missing.length;i++) missing[i] = new OpenBitSet(reader.maxDoc());
		TermDocs td = reader.termDocs();
		try {
			Iterator<Term> iter = terms.iterator();
			while( iter.hasNext() ){
				Term term = iter.next();
				td.seek(term);
				//current/new bit set
				OpenBitSet current = new OpenBitSet(reader.maxDoc());		
				while( td.next() ){ 
					int doc = td.doc();
					current.set(doc);
				}
				// Ascending order matters: missing[i+1] is read before this loop updates it, so it
				// still reflects only earlier terms. Example with minOccurs 2, term A in docs 1
				// and 2, and term B in docs 2 and 3: after B, missing[0] gains {1,2} AND {2,3},
				// which is {2}.
				for(int i=0;i<minOccurs-1;i++){	//retain faults from previous required bit sets
					OpenBitSet retained = (OpenBitSet)missing[i+1].clone();
					retained.and(current);
					missing[i].or(retained);
				}				
				missing[minOccurs-1].or(current);	//update all doc bits that occur for this term
			}
		}finally{
			td.close();
		}
		return missing[0];
	}
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if((obj == null) || (obj.getClass()!= this.getClass()))
			return false;
		RequiredTermsFilter test = (RequiredTermsFilter)obj;
		return minOccurs == test.minOccurs &&
			(terms == test.terms ||
					(terms != null && terms.equals(test.terms)))
					;
	}
	@Override
	public int hashCode() {
		int hash = 9 + minOccurs;
		Iterator<Term> iter = terms.iterator();
		while( iter.hasNext() ) {
			Term term = iter.next();
			hash = hash*31 + term.hashCode();
		}
		return hash;
	}
	@SuppressWarnings("unused")
	private static void printOpenBitSet(OpenBitSet set, String name, long start, long end){
		for(long i=start;i<end;i++){
			System.out.println(name+"["+i+"] = "+(set.get(i)?"true":"false"));   
		}
	}

}

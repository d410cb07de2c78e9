/*
 * Holds one tag, a name and a search URL, and defines value equality over both fields so that
 * equal tags also hash alike.
 */
package com.velronor.activetextbook.reader.model;

/** AtBook JSON packing data model */ 
public class AtbTag {
	/** { "name":"tag1","search_url":"http://..."}*/
	/** Tag name. */
	public String name;

	/** Search URL. */
	public String search_url;

	
	@Override
	public boolean equals(Object anotherObj) {

		boolean isEqual = false;
		
		// Two tags are equal when each field is equal or is null in both. A null field never
		// equals a non-null one, and a non-AtbTag argument gives false.
		if (anotherObj != null 
			&& anotherObj instanceof AtbTag) {
			
			AtbTag another = (AtbTag)anotherObj;
			
			if (this == another) {
				isEqual = true;
				
			} else if (
				((this.name != null && another.name != null) ?  
						this.name.equals(another.name) : 
							(this.name == null && another.name == null))
					
				&&
				
				((this.search_url != null && another.search_url != null) ?
						this.search_url.equals(another.search_url) :
							(this.search_url == null && another.search_url == null))
				
				) {
				
				isEqual = true;
				
			} else {
				isEqual = false;
				
			}
			
		} 
		
		return isEqual;
		
	}

	
	@Override
	public int hashCode() {
		
		int result = 7;
		
		// With both fields null the result is 31 * (31 * 7) = 6727. Equal tags have equal fields
		// and therefore equal field hashes, so they always hash alike, as equals requires.
		result = 31 * result + ((name == null) ? 0 : name.hashCode());
		result = 31 * result + ((search_url == null) ? 0 : search_url.hashCode());
		
		return result;
		
	}
	
}

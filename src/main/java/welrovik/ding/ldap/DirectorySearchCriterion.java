package welrovik.ding.ldap;

/** A single search criterion in a directory search.
 */
public class DirectorySearchCriterion {

	/** The name of the field to match. */
	private String name;
	/** The value we *must* match... */
	private String value;
	/** The way we do the match.  See mod, below. */
	private int mod;

	/** Creates a DirectorySearchCriterion.
	    \param name The name of the field
	    \param value The value to match
	    \param mod The mod to match with.  0 is substring, 1 is is, 2 is starts_with, 3 is ends_with, 4 is sounds.
	*/
	DirectorySearchCriterion(String name, String value, int mod)
	{
		super();
		this.name = name;
		this.value = value;
		this.mod = mod;
	}//DirectorySearchCriterion
	
	public String toString()	
	{		
		StringBuffer result = new StringBuffer();	
		
		result.append('(');
		result.append(name);		
		if (mod == 4)	 {		
			// "sounds"
			result.append("~=");			
			result.append(value);		
		} else {		
			// the rest		
			result.append("=");
			if (mod == 0 || mod == 3)
				result.append('*');
			result.append(value);
			if (mod == 0 || mod == 2)
				result.append('*');
		}		
		result.append(')');
		return result.toString();
	}//toString
}//DirectorySearchCriterion

/*
 * Prints each line of a text file that starts with the search prefix, ignoring case, minus as many
 * leading characters as the remove string has; main takes these three values as arguments.
 */
package welrovik.util;

import java.io.BufferedReader;
import java.io.FileReader;

public class DependencyParser {

	DependencyParser(){}
	
	void parseDependencyFile(final String fileName, final String prefixSearchString, final String prefixRemoveString){
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			while(true){
				String line = br.readLine();
				if(null == line) break;
				if(line.toLowerCase().startsWith(prefixSearchString.toLowerCase())){
					// Only the remove string's length counts: with remove "Dep: ", the line "dep:
					// a" prints "a".
					System.out.println(line.substring(prefixRemoveString.toLowerCase().length()));
				}
			}
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}

	}
	
	public static void main(String [] argv) throws Exception {
		final DependencyParser dp;
		try{
			dp = new DependencyParser();
			dp.parseDependencyFile(argv[0], argv[1], argv[2]);
		} catch(ArrayIndexOutOfBoundsException e){
			System.out.println("Invalid number of arguments\n");
			System.out.println("Usage: DependencyParser <input file> <prefix search string> " +
					"<prefix remove string>\n");			
		}

	}
	
}

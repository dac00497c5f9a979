/*
 * Holds the current competition number and four service addresses (archive, two results uploads
 * and a live server), each with a default, and turns them into one comma-separated line and back.
 * toString and formatCSV write the number followed by the four addresses in double quotes.
 * parseCSV reads them back by position. getDbId and getName both always return "1".
 */
package org.jalravex.sireader.common;

import java.util.List;

public class OrObject implements DbObject
{
	private int currentCompetition = 0;
	
	private String archiveURL = "http://results-host.example/members/getarchive.php";
	private String results1URL = "http://results-host.example/results/upload1.php";
	private String results2URL = "http://results-host.example/results/upload3.php";
	private String liveServer = "http://results-host.example/live/";

	
	/**
	 * Only the competition number is copied; the copy's addresses are the defaults.
	 */
	public DbObject clone()
	{
		OrObject p = new OrObject();
		p.currentCompetition = currentCompetition;
		return p;
	}

	public
	void setCurrentCompetition( int id )
	{
		this.currentCompetition = id;
	}
	public int getCurrentCompetition() {
		return currentCompetition;
	}
	public String getArchiveURL() {
		return archiveURL;
	}
	public void setArchiveURL(String archiveURL) {
		this.archiveURL = archiveURL;
	}
	public String getResults1URL() {
		return results1URL;
	}
	public void setResults1URL(String results1url) {
		results1URL = results1url;
	}
	public String getResults2URL() {
		return results2URL;
	}
	public void setResults2URL(String results2url) {
		results2URL = results2url;
	}
	public String getDbId()
	{
		return "1";
	}
	public String getName()
	{
		return "1";
	}
	public String getLiveServer() {
		return liveServer;
	}
	public void setLiveServer(String liveServer) {
		this.liveServer = liveServer;
	}
	
    public String formatCSV()
    {
	    return toString();
    }

	public String toString()
	{
		return currentCompetition+","+
				"\""+archiveURL+"\""+","+
				"\""+results1URL+"\""+","+
				"\""+results2URL+"\""+","+
				"\""+liveServer+"\"";		
	}
	
	/**
	 * A lone token sets only the competition, for example "7" gives 7 with default addresses. With
	 * 2 to 4 tokens all three of tokens 1 to 3 are read, so 2 or 3 tokens throw, and so does a
	 * non-numeric first token. Any exception resets the competition to 0 but keeps the addresses
	 * already read.
	 */
	public
	static
	OrObject parseCSV( String input )
	{
		OrObject ret = new OrObject();
		List<String> tokens = StaticUtils.getTokens( input, ',' );

		try {

			ret.currentCompetition = Integer.parseInt( tokens.get(0) );
			if( tokens.size() > 1 ) {
				ret.archiveURL = tokens.get(1);
				ret.results1URL = tokens.get(2);
				ret.results2URL = tokens.get(3);
			}
			if( tokens.size() > 4 ) {
				ret.liveServer = tokens.get(4);
			}
		} catch( Exception e ) {

			ret.currentCompetition = 0;

		}

		return ret;
	}
}

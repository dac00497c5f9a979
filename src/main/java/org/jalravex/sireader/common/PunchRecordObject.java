/*
 * A punch record that is also a DbObject and may point to its CompetitorObject. Its id is its CSV
 * text, so records with equal fields share an id.
 */
package org.jalravex.sireader.common;

public class PunchRecordObject extends PunchRecordData implements DbObject
{
	private CompetitorObject competitor = null;

	public PunchRecordObject( int code, int type, String siNumber, long time ) {
		super( code, type, siNumber, time );
	}

	
    /**
     * The copy has no competitor link and gets a fresh SiNumber built from this one.
     */
    public DbObject clone()
    {
        PunchRecordObject p = new PunchRecordObject(code, type, siNumber.toString(), time );
        p.siNumber = new SiNumber( siNumber ); 
        return p;
    }
	public String getDbId()
	{
		return formatCSV();
	}

	public CompetitorObject getCompetitor() {
		return competitor;
	}

	public void setCompetitor(CompetitorObject competitor) {
		this.competitor = competitor;
	}

	
}

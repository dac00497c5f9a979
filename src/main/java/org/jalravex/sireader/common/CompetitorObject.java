/*
 * Holds one competitor's entry (number, SI card numbers, name, club, class, course, rental flag,
 * manual start and finish times, status, not-competitive flag, id string and scores) together with
 * the card reads linked to it. Card results are kept per SiNumber, and each addResult rebuilds one
 * combined ResultObject from all of them. The finish time and both time-source getters prefer that
 * combined card's SI data over manually entered values, falling back step by step. formatCSV and
 * parseCSV write and read a semicolon-separated record, while parseImport reads a comma-separated
 * import row. A time below zero, usually -2, means no time.
 */
package org.jalravex.sireader.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalravex.sireader.server.IPunchObject;

public class CompetitorObject implements DbObject
{
	public static final int StatusCol = 0;
	public static final int IDCol = 1;
	public static final int SICol = 2;
	public static final int NameCol = 3;
	public static final int ClubCol = 4;
	public static final int ClassCol = 5;
	public static final int CourseCol = 6;
	public static final int Time = 7;
	public static final int Rented = 8;
	public static final int StartCol = 9;
	public static final int FinishCol = 10;
	public static final int NCCol = 11;
	public static final int CompetitorCol = 12;
	
	/**
	 * Status codes; getStatus returns one of these taken from m_status or m_siStatus.
	 */
	public static final int NotStarted = 0;
	public static final int Started = 1;
	public static final int Finished = 2;
	public static final int DNF = 3;
	public static final int MP= 4;
	public static final int DISQ = 5;
	
	/**
	 * Values returned by getStartTimeSource and getFinishTimeSource; the finish variant only ever
	 * returns SourceSI, SourceCompetitor or SourceCourse.
	 */
	public static final int SourceSI =  0;
	public static final int SourceCompetitor = 1;
	public static final int SourceCourse = 2;
	public static final int SourceNone = 3;
	public static final int SourceStart = 4;
	
	private int m_competitorNumber = 0;
	private SINumberHolder siNumbers = new SINumberHolder();
	private boolean m_cardRented = false;
	private String m_name = null;
	private String ioaId = "";
	/**
	 * -2 means no start time; parseCSV also turns a stored 0 into -2.
	 */
	private long m_startTime =-2;  // Command line start time
	private long m_finishTime =-2; // Command line finish time
	private boolean m_started=false, m_finished = false, m_nc = false;
	private int m_status = 0;
	private int m_siStatus = 0;
	/**
	 * Combined view of every card in the map; it starts empty and is replaced whenever addResult
	 * runs.
	 */
	private ResultObject superCard = new ResultObject();
	private PunchRecordObject startPunch = null;
	/**
	 * Keyed by each card's SiNumber, so a second card with the same number replaces the first.
	 */
	private Map<SiNumber, ResultObject> cards = new HashMap<SiNumber, ResultObject>();
    private boolean siResultReceived = false;
    private boolean siStartReceived = false;

    private String m_course = "";
	private String m_class = "";
	private String m_club = "";
	private int grossScore = 0;
	private int penaltyScore = 0;
	private int bonusScore = 0;
	
	public CompetitorObject() {
		
	}
	public
	CompetitorObject( int competitorNumber )
	{
		m_competitorNumber = competitorNumber;
	}



	/**
	 * Copies the entry fields only, so the copy has no cards, combined card, start punch, gross or
	 * penalty score, or SI received flags. It gets its own SINumberHolder, rebuilt from the text
	 * form.
	 */
	public DbObject clone()
	{
		CompetitorObject ret = new CompetitorObject();
		ret.m_competitorNumber = m_competitorNumber;
		ret.siNumbers = new SINumberHolder( siNumbers.toString() );
		ret.m_cardRented = m_cardRented;
		ret.m_name = m_name;
		ret.m_startTime = m_startTime;
		ret.m_finishTime = m_finishTime;
		ret.m_started = m_started;
		ret.m_finished = m_finished;
		ret.m_nc = m_nc;
		ret.m_status = m_status;
		ret.m_course = m_course;
		ret.m_class = m_class;
		ret.m_club = m_club;
		ret.ioaId = ioaId;
		ret.bonusScore = bonusScore;
		return ret;
	}
	public int getCompetitorNumber()
	{
		return m_competitorNumber;
	}
	public String getDbId()
	{
		return m_competitorNumber+"";
	}
	public void setCompetitorNumber(int id)
	{
		this.m_competitorNumber = id;
	}
	
	
	public ResultObject getResult() {
		return superCard;
	}
	public Map<SiNumber, ResultObject> getResults() {
		return cards;
	}
	/**
	 * True when a card with the same SI number is already held, whatever its contents.
	 */
	public boolean hasThisCard(ResultObject card) {
		ResultObject oldCard = cards.get(card.getSiNumber());
		if( oldCard == null )
			return false;
		else
			return true;
			
	}
	
	/**
	 * True only when a card with the same SI number is held and does not equal the new one. An
	 * unknown number gives false.
	 */
	public boolean hasDifferentCard(ResultObject card) {
		ResultObject oldCard = cards.get(card.getSiNumber());
		if( oldCard == null )
			return false;
		else
			return !card.equals(oldCard);
			
	}

	/**
	 * Links the card back to this competitor and stores it under its SI number, replacing any
	 * earlier card. It then rebuilds superCard so the combined view includes the new card.
	 */
	public void addResult(ResultObject result) {
		result.setCompetitor( this );
		cards.put( result.getSiNumber(), result );
		superCard = new ResultObject( cards );
	}
	
	

		
	
	public String toString()
	{
		return formatCSV();
	}
	
	/**
	 * Field order is number, SI numbers, name, club, course, rented, class, start, finish, status,
	 * nc, ioaId, bonus, each followed by ';'. This order matches the token indices read by
	 * parseCSV. A null name, club, course or class is written as a single space.
	 */
	public String formatCSV()
	{
		StringBuffer op = new StringBuffer(1000);

		op.append( m_competitorNumber );
		op.append( ";" );

		op.append( siNumbers.toString() );
		op.append( ";" );

		if( m_name != null && m_name != "" )
		{
			op.append( m_name );
			op.append( ";" );
		}
		else op.append( " ;" );

		if( m_club != null && m_club != "" )
		{
			op.append( m_club );
			op.append( ";" );
		}
		else op.append( " ;" );

		if( m_course != null && m_course != "" )
		{
			op.append( m_course );
			op.append( ";" );
		}
		else op.append( " ;" );

		op.append( m_cardRented );
		op.append( ";" );

		if( m_class != null && m_class != "" )
		{
			op.append( m_class );
			op.append( ";" );
		}
		else op.append( " ;" );

		op.append( m_startTime );
		op.append( ";" );

		op.append( m_finishTime );
		op.append( ";" );

		op.append( m_status );
		op.append( ";" );

		op.append( m_nc );
		op.append( ";" );
		op.append( ioaId );
		op.append( ";" );
		op.append( bonusScore );
		op.append( ";" );
		return op.toString();
	}
	
	/**
	 * Tokens 0 to 10 must be present, or List.get throws; non-numeric number, time or status
	 * fields throw NumberFormatException. Tokens 11 and 12 are optional, so a shorter record gets
	 * ioaId "" and bonus 0. The rented and nc flags are true only for the exact text "true".
	 */
	public static CompetitorObject parseCSV( String input )
	{
		CompetitorObject ret = new CompetitorObject();
		List<String> tokens = StaticUtils.getTokens( input, ';' );
		
		ret.m_competitorNumber = Integer.parseInt( tokens.get(0) );
		
		ret.setSiNumbers( new SINumberHolder( tokens.get( 1 ) ) );
		ret.m_name = tokens.get(2);
		
		ret.m_club = tokens.get(3);
		ret.m_course = tokens.get(4);
		
		String cr = tokens.get(5);
		
		if( cr.equals( "true" ) )
			ret.m_cardRented = true;
		else
			ret.m_cardRented = false;
			
		ret.m_class = tokens.get(6);
		ret.m_startTime = Long.parseLong( tokens.get(7) );
		
		ret.m_finishTime = Long.parseLong( tokens.get(8) );
		/*
		 * a stored time of 0 is treated as no time
		 */
		if( ret.m_startTime == 0 ) ret.m_startTime = -2;
		if( ret.m_finishTime == 0 ) ret.m_finishTime = -2;

		ret.m_status = Integer.parseInt( tokens.get(9) );
		
		String nc = tokens.get( 10 );
		if( nc.equals( "true" ))
			ret.m_nc = true;
		else
			ret.m_nc = false;
		
		if( tokens.size() > 11 ) {
			ret.ioaId = tokens.get( 11 );
		}
		if( tokens.size() > 12 ) {
			ret.bonusScore = Integer.parseInt( tokens.get( 12 ) );
		}
		return ret;
	}
	
	/**
	 * Reads a comma-separated row: tokens 1 and 0 joined by a space as the name, 2 club, 3 SI
	 * numbers, 4 rental flag, 5 start time, 6 class and 7 course. A row with fewer than 8 tokens
	 * returns null.
	 */
	public static CompetitorObject parseImport( String input )
	{
		CompetitorObject ret = new CompetitorObject();
		List<String> tokens = StaticUtils.getTokens( input, ',' );
		
		if( tokens.size() < 8 ) return null;
			
		ret.m_name = tokens.get(1) +" "+ tokens.get(0) ;
		ret.m_club = tokens.get(2);

		String siNum = tokens.get(3);
		ret.setSiNumbers( new SINumberHolder( siNum ) );
		
		String own = tokens.get( 4 );
		// An empty flag marks the card as rented only when no SI number was given. A flag starting
		// with Y or y sets it; anything else leaves the default false. For example, "y" gives
		// true, and "" with a blank token 3 also gives true.
		if( own.length() == 0 )
			ret.m_cardRented =  ret.getSiNumbers().getFirstNumber() == null;
		else if( own.charAt(0) == 'Y' ||
				own.charAt(0) == 'y' )
			ret.m_cardRented = true;
			
		ret.m_class = tokens.get(6);
		ret.m_course = tokens.get(7);
		ret.m_startTime = StaticUtils.formatTimeToLong( tokens.get(5), true );
		
		return ret;
	}
	
	
	public void setName(String name) {
		m_name = name;
	}
	public String getName() {
		return m_name;
	}
	
	public void setClub(String club) {
		m_club = club;
	}
	public String getClub() {
		return m_club;
	}
	
	
	public void setClassName(String aclass) {
		m_class = aclass;
	}
	public String getClassName() {
		return m_class;
	}
	
	
	public void setCourse(String course) {
		m_course = course;
	}
	public String getCourse() {
		return m_course;
	}
	public long getStartTime() {
		return m_startTime;
	}

	
	/**
	 * Checked in order: a combined card whose start is at least 0 gives SourceSI, then a start
	 * punch gives SourceStart, then a manual start of at least 0 gives SourceCompetitor. After
	 * that, a course other than "" or "[None]" gives SourceCourse, and anything else gives
	 * SourceNone.
	 */
	public int getStartTimeSource() {
		
		if( superCard == null || superCard.getSiNumber() == null) {
		} else if( superCard != null && superCard.getSiNumber() != null && superCard.getStartTime() >= 0 ) {
			return SourceSI;
		}
		
		if( startPunch != null ) {
			return SourceStart;
		} else if( m_startTime >= 0 ) {
			return SourceCompetitor;
		} else if( (m_course != null && !m_course.equals("")) && !m_course.equals("[None]") ) {
			return SourceCourse;
		} else {
			return SourceNone;
		}
	}
	
	public void setStartTime(long time) {
		m_startTime = time;
	}
	
	/**
	 * evaluateTimes runs first so the combined card's finish is current, and that finish is used
	 * if it is at least 0. Otherwise a manual finish of at least 0 is used, and failing both the
	 * result is -2. getStartTime, by contrast, returns only the manual value.
	 */
	public long getFinishTime() {
		
		if( superCard == null || superCard.getSiNumber() == null) {
		} else {
			
			superCard.evaluateTimes();
			if( superCard.getFinishTime() >= 0 ) {
				return superCard.getFinishTime();
			}
				
		}
		
		if( m_finishTime >= 0 ) {
			return m_finishTime;
		} else {
			return -2;
		}
		
	}
	/**
	 * Unlike getFinishTime, this does not call evaluateTimes, so it reads whatever finish the
	 * combined card already holds.
	 */
	public int getFinishTimeSource() {
		
		if( superCard == null || superCard.getSiNumber() == null) {
		} else if( superCard != null && superCard.getSiNumber() != null && superCard.getFinishTime() >= 0 ) {
			return SourceSI;
		}
		
		if( m_finishTime >= 0 ) {
			return SourceCompetitor;
		} else {
			return SourceCourse;
		}

	}
	
	public void setFinishTime(long time) {
		m_finishTime = time;
	}
	
	/**
	 * Until an SI result is received, the stored status is returned, except that NotStarted reads
	 * as Started once a start punch has arrived. After an SI result, a stored DISQ still wins;
	 * otherwise the SI status is returned.
	 */
	public int getStatus() {
		if( !siResultReceived ) {
			if( m_status == NotStarted && siStartReceived ) return Started;
			return m_status;
		} else {
			if( m_status == DISQ ) return DISQ;
			return m_siStatus;
		}	
	}
	
	public void setStatus(int status) {
		m_status = status;
	}
	
	
	
	public boolean getNC() {
		return m_nc;
	}


	public void setNC(boolean nc) {
		m_nc = nc;
	}
	
	
	
	
	public boolean isCardRented() {
		return m_cardRented;
	}


	public void setCardRented(boolean rented) {
		m_cardRented = rented;
	}


	public boolean isSiResultReceived() {
		return siResultReceived;
	}
	public boolean isSiStartReceived() {
		return siStartReceived;
	}
	public int getSiStatus() {
		return m_siStatus;
	}


	public String getIoaId() {
		return ioaId;
	}


	public void setIoaId(String ioaId) {
		this.ioaId = ioaId;
	}


	public SINumberHolder getSiNumbers() {
		return siNumbers;
	}


	public void setSiNumbers(SINumberHolder siNumbers) {
		this.siNumbers = siNumbers;
	}

	/**
	 * Gross plus bonus minus penalty; for example 120 + 10 - 30 = 100.
	 */
	public int getNetScore() {
		return grossScore + bonusScore - penaltyScore;
	}
	
	public int getBonus() {
		return bonusScore;
	}
	
	public void setBonus( int bonus ) {
		bonusScore = bonus;
	}
	
	public int getGrossScore() {
		return grossScore;
	}

	public void setGrossScore(int grossScore) {
		this.grossScore = grossScore;
	}

	public int getPenaltyScore() {
		return penaltyScore;
	}

	public void setPenaltyScore(int penaltyScore) {
		this.penaltyScore = penaltyScore;
	}
	
	/**
	 * Compares stored cards with the holder's card count. Cards are keyed by number, so a repeated
	 * card never counts twice.
	 */
	public boolean hasAllCards() {
		
		if( cards.size() == siNumbers.getNumberOfCards() ) return true;
		else return false;
	}
	public PunchRecordObject getStartPunch() {
		return startPunch;
	}
	/**
	 * Also marks a start as received, which getStatus uses to report Started; this happens even if
	 * the punch is null.
	 */
	public void setStartPunch(PunchRecordObject startPunch) {
		this.startPunch = startPunch;
		this.siStartReceived = true;
	}
	public TimeHolder getTimeTaken() {
		// getFinishTime is used here, so an SI finish takes priority over a manual one.
		if( getStartTime() >= 0 && getFinishTime() >= 0 ) {
			if( getFinishTime() > getStartTime() ) {
				return new TimeHolder( getFinishTime() - getStartTime() );
			} else {
				// A finish at or before the start is taken as the next day, so ONE_DAY is added. For
				// example, a start of 23:00 and a finish of 01:00 give 2 hours.
				return new TimeHolder( IPunchObject.ONE_DAY + getFinishTime() - getStartTime() );
			}
		}
		return new TimeHolder( -2 );
	}
	
	/**
	 * Port and server status codes.
	 */

	public static final int	PORT_OPENED = -1;
	public static final int	PORT_OPEN_FAILED = -2;
	public static final int PORT_READ_FAILED = -3;
	public static final int PORT_SERVER_OK = -4;
	public static final int	PORT_SERVER_NONE = -5;
	public static final int	PORT_SERVER_ERROR = -6;
	public static final int PORT_SERVER_NO_FILE = -7;
	public static final int PORT_LIVE_SERVER_OK = -8;
	public static final int	PORT_LIVE_SERVER_NONE = -9;
	public static final int	PORT_LIVE_SERVER_ERROR = -10;
	public static final int PORT_LIVE_SERVER_NO_FILE = -11;
}

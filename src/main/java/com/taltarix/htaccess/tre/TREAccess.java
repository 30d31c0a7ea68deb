package com.taltarix.htaccess.tre;

import com.taltarix.hypertree.HTAccess;
import com.taltarix.hypertree.HyperbolicTree;
import com.taltarix.hypertree.StdGraphDataModel;
import com.taltarix.hypertree.StdGraphDataNode;
import com.taltarix.hypertree.StdTreeDataModel;
import com.taltarix.hypertree.StdTreeDataNode;
import com.taltarix.hypertree.TreeDataModel;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

public class TREAccess implements Serializable, HTAccess
{
    private StdTreeDataNode nodePrototype=null;
    private transient int nodesLoaded = 0;
    private transient String currentLine = null;
    private String stringEncoding = null;
    private boolean dataInStringFormat = false;
    private Color clientColors[] = null;
    private transient StdTreeDataModel treeModel = null;
    private transient HyperbolicTree hyperbolicTree = null;


    /**
    *
    * Save a StdTreeDataModel hierarchy specified by the root node to a file.
    */
    public void writeFile(File f, Object n) throws IOException
    {
	saveTree((StdTreeDataNode)n, f );
    }

    public void setStringEncoding( String enc )
    {
	stringEncoding = enc;
    }


    public void setHt( HyperbolicTree ht ) {
	hyperbolicTree = ht;
	// Throws ClassCastException if the tree's model is not a StdTreeDataModel.
	treeModel = (StdTreeDataModel)ht.getTree();
    }


    public void setDataInStringFormat( boolean f )
    {
	dataInStringFormat = f;
    }


    /**
     * Built-in colors; their indices are the color codes used in the file format.
     */
    public static final Color colors[] = {
	Color.black,
	Color.white,
	Color.darkGray,
	Color.red,
	Color.green,
	Color.blue,
	Color.cyan,
	Color.magenta,
	Color.yellow,
    };

    /**
     * Parses one line and then all following lines indented deeper than it as its children,
     * recursively. Tabs and spaces each count as one indent step.
     */
    private void loadNode( BufferedReader reader, String line, StdTreeDataNode n )
				throws IOException
    {
	int ind = countIndent(line);
	line = line.substring(ind);
	line = line.trim();
	String lab = "";
	String lab2 = line;
	String imageURL = "";
	String dataFields,labels[];

	 // Fields are label1;label2;fill;edge;image;data, where data holds everything after the fifth
	 // ';'. For example, "a;b;3;;;10;-2" gives fill 3, no edge, no image and data "10;-2".
	 labels = splitFields(line);

	Color fillc = null, edgec =null;
	lab  = labels[0];
	lab2 = labels[1];

	if( labels[2].length() != 0 ) {
	    try {
		int index = (new Integer(labels[2])).intValue();
		// Color codes below colors.length pick a built-in color, and higher codes pick
		// clientColors. With 9 built-ins, code 9 is clientColors[0]. Out-of-range or non-numeric
		// codes leave the color null.
		if( index >= 0 && index<colors.length+clientColors.length)
		    fillc = index<colors.length ? colors[index] : clientColors[index-colors.length];
	    }
	    catch(NumberFormatException e)
	    {
	    }
	}
	if( labels[3].length() != 0 ) {
	    try {
		int index = (new Integer(labels[3])).intValue();
		if( index >= 0 && index<colors.length+clientColors.length)
		    edgec = index<colors.length ? colors[index] : clientColors[index-colors.length];
	    }
	    catch(NumberFormatException e)
	    {
	    }
	}

	imageURL = labels[4];

	dataFields = labels[5];
	int val = 0;
	int nind=0;
	int nchildren=0;
	n.clearData();
	// Each ';'-separated data field goes to slot nind. Empty fields store nothing but still move
	// to the next slot.
	if( dataFields != null )
	    while( dataFields.length() != 0 ) {
		val = 0;
		int scan = dataFields.indexOf( ';' );
		String number;
		if( scan == -1 )
		    number = dataFields;
		else {
		    number =  dataFields.substring( 0, scan );
		}
		try {
		    if( dataInStringFormat == false && number.length() != 0 )
			val =  (new Integer(number )).intValue();
		}
		catch( NumberFormatException e )
		{
		}

		if( dataInStringFormat ) {
		    if( number != null && number.length() > 0 )
			n.setDataString( number, nind );
		}
		else {
		    if( val != 0 )
			n.setDataValue( val, nind );
		}

		nind++;

		// if data value starts with - (minus sign), assume it refers to
		// an estimate of the number of children
		if( nind == 1 ) {
		    if( dataInStringFormat )
			try {
			    val =  (new Integer(number )).intValue();
			}
			catch( NumberFormatException e )
			{
			}
		    if( val < 0 )
			nchildren = -val;
		}

		if( scan == -1 )
		    dataFields = "";
		else
		    dataFields = dataFields.substring(scan+1);

	    }

	n.setText( lab );
	n.setText2( lab2 );
	n.setFillColor( fillc );
	n.setLinkColor( edgec );
	if( nchildren != 0 )
	    n.setChildCountEst( nchildren );

	// set quantity
	val = n.getDataValue(0);
	if( val > 0 )
	    n.setQuantityValue( Math.min( ((float)val)/(float)100., 1.f ) );

	if( imageURL != null && imageURL.length() != 0 )
	    n.setThumbnailName( imageURL );

	StdTreeDataNode child=null;

	// currentLine is shared with the recursive calls, so after a child returns it holds the first
	// line that child did not consume. That is why the loop rereads it instead of calling readLine
	// again.
	currentLine = reader.readLine();
	while( currentLine != null )
	  {
	    int ind1 = countIndent(currentLine);

	    // a line at the same or a lower indent ends this node's children
	    if( ind1 <=ind )
		{
		    break;
		}
	    else {
		// Every node is a blank copy of the prototype, so a graph prototype yields graph nodes
		// throughout.
		child = nodePrototype.makeBlank();
		nodesLoaded++;
		// the recursive call leaves the next unread line in currentLine
		loadNode( reader, currentLine, child );

		n.insertChildAt( child, n.getChildCount() );
	    }
	  }
    }


    /**
     * Load a StdTreeDataModel hierarchy from the given URL into the node
     * provided; normally, the node is the root of the tree.   Pass
     * null to create a new structure.
     *
     * @return  -  TreeDataModel loaded from the given URL
     */
    public TreeDataModel readFileURL( URL u, Object n ) throws IOException
    {
	return loadTreData( u, (StdTreeDataNode)n );
    }



    private void saveTree( StdTreeDataNode node, File f )
	throws IOException
    {

	try( FileOutputStream fo = new FileOutputStream( f ) ) {
	    // A null encoding means the platform default charset. Reading uses the same rule, so files
	    // round-trip when the setting is unchanged.
	    OutputStreamWriter ow = stringEncoding == null ? new OutputStreamWriter(fo) : new OutputStreamWriter( fo, stringEncoding );
	    PrintWriter s = new PrintWriter( ow );

	    writeNode( node, 0, s );
	    s.flush();
	}
    }

    private void writeNode( StdTreeDataNode n, int indent, PrintWriter out ) {
	char ind[] = new char[indent];
	int i;
	for( i = 0; i < indent; i++ )
	    ind[i] = ' ';
	String indent_str = new String(ind);
	String label1 = n.getText();
	String label2 = n.getText2();
	String color_fill = encodeColor(n.getFillColor());
	String color_edge = encodeColor(n.getLinkColor());
	String image_url = n.getThumbnailName();
	boolean data = n.getDataLength() > 0;

	if( label1 == null )
	    label1 = "";
	if( label2 == null )
	    label2 = "";

	out.print( new StringBuffer(indent_str)
		   .append(label1).append(";")
		   .append(label2).append(";")
		   .append(color_fill).append(";")
		   .append(color_edge).toString());


	// The image field is written, even when empty, whenever data follows, so data always starts at
	// the sixth field that loadNode expects.
	if( image_url != null || data ) {
	    if( image_url == null )
		image_url = "";
	    out.print( new StringBuffer(";").append(image_url).toString());
	}

	if( data ) {
	    int ptr;
	    int length = n.getDataLength();
	    String ds;
	    for( ptr = 0; ptr < length; ptr ++ ) {
		ds = n.getDataString(ptr);
		out.print( new StringBuffer(";").append(ds).toString());
	    }
	}

	out.println();

	// recursively save children
	StdTreeDataNode child;
	Enumeration e = n.children();
	indent++;

	while( e.hasMoreElements() ) {
	    child = (StdTreeDataNode)e.nextElement();
	    // Children whose getParent is not n are skipped, so a node is written only beneath its own
	    // parent.
	    if( child.getParent().equals(n) )
		writeNode( child, indent, out );
	}
    }

    /**
     * Print the StdTreeDataNode and its children to a PrintStream.
     * Initial indent is the second parameter.
     */
    public void printDataNode( StdTreeDataNode n, int i, PrintStream out )
    {
	writeNode( n, i, new PrintWriter( out, true ) );
    }


    /**
     * Always returns six non-null strings, with missing fields set to "". For example, "a;b" gives
     * a, b and four empty strings.
     */
    private static String[] splitFields( String s ) {
	int ptr;
	int index;
	String[] labels = new String[6];
	String lab;
	s = new String(s);

	for( index = 0; index < 5; index++ ) {
	    ptr = s.indexOf( ';' );
	    if( ptr == -1 ) {
		labels[index] = s;
		s = "";
	    }
	    else {
		lab = s.substring(0,ptr);
		s = s.substring(ptr+1);
		labels[index] = lab;
	    }

	}

	labels[5] = s;

	return labels;
    }



    /**
     * Load a StdTreeDataModel hierarchy from the given URL using the node
     * prototype, attached to the root node provided; normally, the node is
     * the root of the tree.   Pass null to create a new structure.
     * @return  -  TreeDataModel loaded from the given URL
     */
    public StdTreeDataModel loadTreData( URL u, StdTreeDataNode root )
	throws IOException
    {
	URLConnection uc = u.openConnection();
	try( BufferedInputStream is = new BufferedInputStream(uc.getInputStream()) ) {
	    InputStreamReader inr = stringEncoding == null ? new InputStreamReader(is) : new InputStreamReader( is, stringEncoding );
	    BufferedReader br = new BufferedReader( inr );
	    treeModel = loadTreData( br, root );
	}
	return treeModel;
    }


    /**
     * Load a StdTreeDataModel hierarchy from the given string using the node
     * prototype, attached to the root node provided; normally, the node is
     * the root of the tree.   Pass null to create a new structure.
     * @return  -  TreeDataModel loaded from the given string
     */
    public synchronized StdTreeDataModel loadTreData( String data, StdTreeDataNode root )
	throws IOException
    {
	StdTreeDataNode node = null;

	// With an existing model and a given node, the data loads into that node and the model keeps
	// its current root. Otherwise a fresh root is built and a new model is made for it.
	if( root != null && treeModel != null )
	    {
		root.setChildCountEst(0);
		node = root;
		root = (StdTreeDataNode)treeModel.getRoot();
	    }
	else
	    {
		node = nodePrototype.makeBlank();
		root = node;
		treeModel = null;
	    }

	BufferedReader reader = new BufferedReader( new StringReader( data ) );

	String s =  reader.readLine();
	nodesLoaded = 0;
	if( s != null )
	    loadNode( reader, s, node );

	// A graph prototype gets a StdGraphDataModel so the root cast matches.
	if( treeModel == null )
	    if( nodePrototype instanceof StdGraphDataNode )
		treeModel = new StdGraphDataModel( (StdGraphDataNode)root );
	    else
		treeModel = new StdTreeDataModel( root );

	return treeModel;
    }



    /**
     * Load a StdTreeDataModel hierarchy from the given reader using the node
     * prototype, attached to the root node provided; normally, the node is
     * the root of the tree.   Pass null to create a new structure.
     * @return  -  TreeDataModel loaded from the given stream
     */
    public synchronized StdTreeDataModel loadTreData( BufferedReader reader,  StdTreeDataNode root )
	throws IOException
    {
	StdTreeDataNode node = null;

	if( root != null && treeModel != null )
	    {
		root.setChildCountEst(0);
		node = root;
		root = (StdTreeDataNode)treeModel.getRoot();
	    }
	else
	    {
		node = nodePrototype.makeBlank();
		root = node;
		treeModel = null;
	    }


	currentLine = reader.readLine();
	nodesLoaded = 0;
	if( currentLine != null )
	    loadNode( reader, currentLine, node );

	if( treeModel == null )
	    if( nodePrototype instanceof StdGraphDataNode )
		treeModel = new StdGraphDataModel( (StdGraphDataNode)root );
	    else
		treeModel = new StdTreeDataModel( root );

	return treeModel;
    }



    public boolean isDataInStringFormat()
    {
	return dataInStringFormat;
    }

    int getNodesLoaded() {
	return nodesLoaded;
    }


    public String getStringEncoding() {
	return stringEncoding;
    }


    public HyperbolicTree getHt()
    {
	return hyperbolicTree;
    }

    public Color[] getClientColors()
    {
	return clientColors;
    }


    private static int countIndent( String line ) {
	char c;
	int ind=0;
	int len = line.length();
	while( ind < len ) {
	    c = line.charAt(ind);
	    if( c != ' ' && c != '\t' )
		break;
	    ind ++;
	}

	return ind;
    }


    private String encodeColor(Color c) {
	if( c == null )
	    return "";

	int i;
	for( i = 0; i < colors.length; i++ )
	    {
		// Colors are matched by identity, not equals. Only the exact Color instances held in
		// colors or clientColors encode; any other Color is written as "" and reads back as null.
		if( c == colors[i] )
		    {
			return (new Integer(i)).toString();
		    }
	    }
	for( i = 0; i < clientColors.length; i++ )
	    {
		if( c == clientColors[i] )
		    return (new Integer(i+colors.length)).toString();
	    }

	return "";
    }


    /**
     * @param			clientColors - client-specific colors, index numbers
     * follow the built-in
     *
     * @see #colors
     */
    public TREAccess( StdTreeDataNode prototype, Color clientColors[] )
    {
	this.nodePrototype = prototype;

	// A null array is replaced by an empty one so the length checks in loadNode and encodeColor
	// never see null.
	if( clientColors == null )
	    this.clientColors = new Color[0];
	else
	    this.clientColors = clientColors;

	if( this.nodePrototype == null )
	    this.nodePrototype = new StdTreeDataNode( null, null, null, null, true  );
    }

    public TREAccess( StdTreeDataNode prototype )
    {
	this(prototype, null);
    }

    public TREAccess()
    {
	this(null, null);
    }
}

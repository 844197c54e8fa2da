/*
 * Searches for tilings of a 60-cell rectangle with twelve five-cell pieces by depth-first
 * backtracking, printing the board once the search reaches a given solution count. The board is a
 * flat int array with one spare column and row holding -1 as a wall; 0 marks a free cell and k+1 a
 * cell of piece k. solve always anchors the next piece on the first free cell in scan order, adds
 * each OrientItem's orient_list entries to that index four at a time, and undoes every placement
 * after recursing.
 */
package cysaren.tests;

public class Pentos {
    
    /**
     * Solution count at which solve prints the board and ends the process.
     */
    private int limit;
    
    /**
     * Row y starts at index y*(field_width+1); the last cell of each row and the whole final row
     * are walls.
     */
    private final int []field;
    
    private int field_height;
    private int field_width;
    
    private OrientItem []orient_array;
    
    /**
     * Number of pieces currently placed, which is the recursion depth; 12 means all 60 cells are
     * covered.
     */
    private int lastpiece;
    
    private int solution_count;
    
    /**
     * Used by print to report average milliseconds per solution.
     */
    private long start_time;
    
    /**
     * Each orientation is four coordinate pairs relative to the anchor cell; the second number is
     * never negative and is zero only when the first is positive, which fits an anchor that is the
     * piece's first cell in scan order.
     */
    static final int[] orient0 =
	{ 0, 1, 1, 1, -1, 1, 0, 2 };
    
    /**
     * Only the first of these two orientations is offered when the height is 4 or less.
     */
    static final int[] orient1 = 
	{ 1, 0, 2, 0, 3, 0, 4, 0,	
	  0, 1, 0, 2, 0, 3, 0, 4};
    
    static final int[] orient2 = 
	{ 1, 0,  2, 0,  0, 1,  0, 2,	
	  1, 0,  2, 0,  2, 1,  2, 2,	
	  0, 1,  0, 2,  1, 2,  2, 2,	
	  0, 1, -2, 2, -1, 2,  0, 2};
    
    static final int[] orient3 = 
	{ 1, 0,  2, 0,  1, 1,  1, 2,	
	  0, 1, -1, 2,  1, 2,  0, 2,	
	  1, 1,  2, 1,  0, 1,  0, 2,	
	 -1, 1, -2, 1,  0, 1,  0, 2};
    
    static final int[] orient4 = 
	{ 1, 0,  2, 0,  0, 1,  2, 1,	
	  2, 0,  2, 1,  1, 1,  0, 1,	 
	  1, 0,  1, 1,  1, 2,  0, 2,	 
	  1, 0,  0, 1,  0, 2,  1, 2};
    
    static final int[] orient5 = 
	{ 0, 1,  1, 1,  2, 1,  2, 2,	
	  0, 1, -1, 1, -2, 1, -2, 2,	
	  1, 0,  1, 1,  1, 2,  2, 2,	
	  1, 0,  0, 1,  0, 2, -1, 2};
    
    static final int[] orient6 = 
	{ 1, 0,  0, 1, -1, 1, -1, 2,	
	  0, 1, -1, 1, -1, 2, -2, 2,	
	  0, 1,  1, 1,  1, 2,  2, 2,	
	  1, 0,  1, 1,  2, 1,  2, 2};
    
    /**
     * Eight orientations; the constructor offers only the first four for the pieces at indices 9
     * to 11 when the height is 3 or less.
     */
    static final int[] orient7 = 
	{ 1, 1,  1, 2,  0, 1,  0, 2,		
	  0, 1, -1, 1,  0, 2, -1, 2,		
	  1, 0,  2, 0,  0, 1,  1, 1,		
	  1, 0,  1, 1,  0, 1,  2, 1,		
	  1, 0,  1, 1,  0, 1,  1, 2,		
	  1, 0,  1, 1,  0, 1,  0, 2,		
	  1, 0,  1, 1,  0, 1, -1, 1,		
	  1, 0,  1, 1,  2, 1,  2, 0};	
    
    static final int[] orient8 = 
	{ 0, 1, -1, 1,  0, 2,  1, 2,		
	  0, 1, -1, 1, -2, 1, -1, 2,		
	  1, 0,  1, 1,  1, 2,  2, 1,		
	  0, 1,  1, 1, -1, 1, -1, 2,		
	  0, 1,  1, 1, -1, 1,  1, 2,		
	  1, 0, -1, 1,  0, 1,  0, 2,		
	  0, 1,  1, 1,  1, 2,  2, 1,		
	  0, 1,  1, 1,  0, 2, -1, 2};		
    
    static final int[] orient9 = 
	{ 1, 0,  0, 1, -1, 1, -2, 1,		
	  1, 0,  2, 0,  2, 1,  3, 1,		
	  1, 0,  2, 0,  0, 1, -1, 1,		
	  1, 1,  2, 1,  3, 1,  1, 0,		
	  0, 1, -1, 1, -1, 2, -1, 3,		
	  0, 1,  1, 1,  1, 2,  1, 3,		
	  0, 1,  0, 2,  1, 2,  1, 3,		
	  0, 1,  0, 2, -1, 2, -1, 3};		
    
    static final int[] orient10 = 
	{ 1, 0,  2, 0,  3, 0,  2, 1,		
	  1, 0,  2, 0,  3, 0,  1, 1,		
	 -1, 1,  0, 1,  2, 1,  1, 1,		
	 -2, 1, -1, 1,  0, 1,  1, 1,		
	  0, 1,  0, 2,  0, 3,  1, 2,		
	  0, 1,  0, 2,  0, 3,  1, 1,		
	  0, 1,  0, 2,  0, 3, -1, 1,		
	  0, 1,  0, 2,  0, 3, -1, 2};	
    
    static final int[] orient11 = 
	{ 1, 0,  2, 0,  3, 0,  3, 1,		
	  1, 0,  2, 0,  3, 0,  0, 1,		
	  1, 1,  2, 1,  3, 1,  0, 1,		/* L */
	  0, 1, -1, 1, -2, 1, -3, 1,		
	  0, 1,  0, 2,  0, 3,  1, 3,		
	  0, 1,  0, 2,  0, 3,  1, 0,		
	  1, 1,  1, 2,  1, 3,  1, 0,		
	  0, 1,  0, 2,  0, 3, -1, 3};		
    
    public void print () {

	// Holds width+2 characters so each row has a border cell on both sides.
	StringBuffer buf = new StringBuffer(field_width+2);
	// Indexed by cell value + 1: -1 (wall) gives '#', 0 gives ' ', and piece index 1 gives 'X'.
	char []piecename = "# XIVTUSWPRZYL".toCharArray(); /* '#' is the sides of the puzzle */

	long new_time = System.currentTimeMillis();    
	
	// Print a border around the puzzle
	for (int i = 0; i < field_width+2; i++) {
	    buf.append('#');
	}
	
	// solve calls this only when solution_count equals limit after an increment, so the divisor is
	// at least 1 there.
	System.out.println("Solution #"+solution_count+" time "+
			   (new_time-start_time)/solution_count);
	
	System.out.println(buf);
	
	for (int y = 0; y < field_height; y++) {
	    for (int x = 0; x < field_width; x++) 	{  
		// The +1 skips the left border character.
		buf.setCharAt(x+1, piecename[field[x+y*(field_width+1)]+1]);
	    }
	    System.out.println(buf);
	}
	
	// Refills the interior with '#' to print the bottom border.
	for (int x = 1; x < field_width+1; x++) {
	    buf.setCharAt(x, '#');
	}
	
	System.out.println(buf);
    }
    
    /**
     * Places one piece per call at the first free cell at or after offset, then recurses; since
     * all earlier cells are filled, the recursive call can resume scanning from the same offset.
     */
    public void solve (int offset) {
	int offset1, offset2, offset3, offset4;
	
	// Twelve pieces of five cells fill all 60 cells, so this is a complete tiling.
	if (lastpiece == 12) {
	    solution_count++;
	    // A limit of zero or below never matches, so the search runs to the end and main prints
	    // "Done!".
	    if (solution_count == limit) {
		this.print ();
		System.exit (0);
	    }
	    return;
	}
	lastpiece++; 
	
	while (field[offset] != 0) offset++;
	
	// Every cell before the anchor is filled, so any piece covering it must extend right or down;
	// if both neighbours are taken, no piece fits and this branch is dropped.
	if (field[offset+1] == 0 || field[offset+field_width+1] == 0)
	    for (int piece_number = 0; piece_number < 12; piece_number++) {
		OrientItem current_piece = orient_array[piece_number];
		if (current_piece.free) {
		    int offset0 = 0;
		    int piece_index = piece_number + 1;
		    int orient_max = current_piece.num_orients;
		    
		    for (int orientation = 0; orientation < orient_max; orientation++) {
			int []orientations = current_piece.orient_list;
			// offset0 advances four per orientation, so orientation k reads entries 4k to 4k+3.
			offset1 = orientations[offset0++] + offset;
			offset2 = orientations[offset0++] + offset;
			offset3 = orientations[offset0++] + offset;
			offset4 = orientations[offset0++] + offset;
			
			// A wall cell holds -1 and rejects any placement that crosses the board edge.
			if (field[offset1] == 0 &&
			    field[offset2] == 0 && 
			    field[offset3] == 0 && 
			    field[offset4] == 0) {
			    
			    // Writes piece_index into all five cells, including the anchor.
			    field[offset1] = field[offset2]	= field[offset3] =
				field[offset4] = field[offset] = piece_index;
			    
			    orient_array[piece_number].free = false;
			    
			    solve(offset);
			    
			    // Undoing the free flag and the cells restores the board exactly before the next
			    // orientation is tried.
			    orient_array[piece_number].free = true;
			    
			    field[offset1] = field[offset2]	= field[offset3] =
				field[offset4] = field[offset] = 0;
			}
		    }
		}
	    }
	lastpiece--;
    }    
    
    /**
     * For height 6 this gives width 10 and an array of 11*7 = 77 cells.
     */
    public Pentos(int height, int limit) {
	int width = 60/height;
	this.limit = limit;
	
	start_time = System.currentTimeMillis();
	
	lastpiece = 0;
	
	solution_count = 0;
	
	// one spare column and row hold the boundary
	field = new int[(width+1)*(height+1)];
	
	field_height = height;
	field_width = width;
	
	/* clear board */
	
	for (int x = 0; x < width; x++) {
	    for (int y = 0; y < height; y++) {
		field[x+y*width] = 0;
	    }
	}	    
	
	/* field boundary on two sides */
	
	for (int x = 0; x < width; x++)
	    field[x+height*(width+1)] = -1;	/* bottom */
	
	// A step one column left from column 0 lands in the previous row's spare column, so this one
	// wall column guards both side edges.
	for (int y = 0; y < height; y++)
	    field[width+y*(width+1)] = -1;	/* right */
	
	// Piece k is written to the board as k+1, matching its letter in print's piecename table.
	orient_array = new OrientItem[12];
	
	orient_array[0] = new OrientItem(1, width, orient0); 	    /* X */	
	orient_array[1] = new OrientItem(height > 4 ? 2 : 1,     /* I */
					 width, orient1);
	orient_array[2] = new OrientItem(4, width, orient2);      /* V */
	orient_array[3] = new OrientItem(4, width, orient3);      /* T */
	orient_array[4] = new OrientItem(4, width, orient4);      /* U */
	orient_array[5] = new OrientItem(4, width, orient5);      /* S */
	orient_array[6] = new OrientItem(4, width, orient6);      /* W */
	orient_array[7] = new OrientItem(8, width, orient7);      /* P */
	orient_array[8] = new OrientItem(8, width, orient8);      /* R */
	orient_array[9] = new OrientItem(height > 3 ? 8 : 4,     /* Z */
					 width, orient9);
	orient_array[10] = new OrientItem(height > 3 ? 8 : 4,    /* Y */
					  width, orient10);
	orient_array[11] = new OrientItem(height > 3 ? 8 : 4,    /* L */
					  width, orient11);
    }

    public static void main (String [] args) {
	// The solution limit defaults to 200.
	int limit = (args.length == 0) ? 200 : Integer.parseInt(args[0]);	
	Pentos mypent = new Pentos (6, limit);
	System.out.println("Starting puzzle...");
	mypent.solve (0);
	System.out.println("Done!");
    }
}

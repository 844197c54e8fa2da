package cysaren.tests;

/** Pentomino puzzle solver.
 */
public class pento
{
    /**
     * The board is stored row by row with a stride of field_width + 1. Each row ends in one -1
     * border cell, and a row of -1 lies below the last row.
     */
    private final int[] field;
    private int  field_height;
    private int  field_width;
    private orientItem orient_array[];
    /**
     * This is the count of pieces on the board; 12 means a full solution.
     */
    private int  lastpiece;
    
    private int  solution_count;
    private long start_time;

    // Orientation tables of the twelve pieces, four cell positions per
    // orientation; the letter is the one the piece is printed with.
    final static int orient0[] =   // 'X'
    {
        0, 1, 1, 1, -1, 1, 0, 2
    };

    final static int orient1[] =   // 'I'
    {
        1, 0, 2, 0, 3, 0, 4, 0, 0, 1, 0, 2, 0, 3, 0, 4
    };
    
    final static int orient2[] =   // 'V'
    {
        1, 0, 2, 0,   0, 1, 0, 2,   1, 0, 2, 0,     2, 1, 2, 2,
        0, 1, 0, 2,   1, 2, 2, 2,   0, 1,-2, 2, -1, 2,  0, 2
    };

    final static int orient3[] =   // 'T'
    {
        1, 0, 2, 0,   1, 1, 1, 2,   0, 1,-1, 2, 1, 2, 0, 2,
        1, 1, 2, 1,   0, 1, 0, 2,  -1, 1,-2, 1, 0, 1, 0, 2
    };

    final static int orient4[] =   // 'U'
    {
        1, 0, 2, 0,   0, 1, 2, 1,   2, 0, 2, 1,   1, 1, 0, 1,
        1, 0, 1, 1,   1, 2, 0, 2,   1, 0, 0, 1,   0, 2, 1, 2
    };

    final static int orient5[] =   // 'S'
    {
        0, 1, 1, 1,   2, 1, 2, 2,   0, 1,-1, 1,-2, 1,-2, 2,
        1, 0, 1, 1,   1, 2, 2, 2,   1, 0, 0, 1, 0, 2,-1, 2
    };

    final static int orient6[] =   // 'W'
    {
        1, 0, 0, 1, -1, 1, -1, 2,   0, 1,-1, 1,-1, 2,-2, 2,
        0, 1, 1, 1,  1, 2,  2, 2,   1, 0, 1, 1, 2, 1, 2, 2
    };

    final static int orient7[] =   // 'P'
    {
        1, 1, 1, 2, 0, 1, 0, 2,   0, 1,-1, 1, 0, 2,-1, 2,
        1, 0, 2, 0, 0, 1,1,  1,  1, 0,1,  1, 0, 1, 2, 1,
        1, 0, 1, 1, 0, 1, 1, 2,   1, 0, 1, 1, 0, 1, 0, 2,
        1, 0, 1, 1, 0, 1,-1, 1,   1, 0, 1, 1, 2, 1, 2, 0
    };

    final static int orient8[] =   // 'R'
    {
        0, 1,-1, 1, 0, 2, 1, 2,   0, 1,-1, 1,-2, 1,-1, 2,
        1, 0, 1, 1, 1, 2, 2, 1,   0, 1, 1, 1,-1, 1,-1, 2,
        0, 1, 1, 1,-1, 1, 1, 2,   1, 0,-1, 1, 0, 1, 0, 2,
        0, 1, 1, 1, 1, 2, 2, 1,   0, 1, 1, 1, 0, 2,-1, 2
    };

    final static int orient9[] =  // 'Z'
    {
        1, 0, 0, 1,-1, 1,-2, 1,   1, 0, 2, 0,  2, 1, 3, 1,
        1, 0, 2, 0, 0, 1,-1, 1,   1, 1, 2, 1,  3, 1, 1, 0,
        0, 1,-1, 1,-1, 2,-1, 3,   0, 1, 1, 1,  1, 2, 1, 3,
        0, 1, 0, 2, 1, 2, 1, 3,   0, 1, 0, 2, -1, 2,-1, 3 
	};

    final static int orient10[] =  // 'Y'
    {
        1, 0, 2, 0, 3, 0, 2, 1,   1, 0, 2, 0, 3, 0, 1, 1,
       -1, 1, 0, 1, 2, 1, 1, 1,  -2, 1,-1, 1, 0, 1, 1, 1,
        0, 1, 0, 2, 0, 3, 1, 2,   0, 1, 0, 2, 0, 3, 1, 1,
        0, 1, 0, 2, 0, 3,-1, 1,   0, 1, 0, 2, 0, 3,-1, 2
    };

    final static int orient11[] =  // 'L'
    {
        1, 0, 2, 0, 3, 0, 3, 1,   1, 0, 2, 0, 3, 0, 0, 1,
        1, 1, 2, 1, 3, 1, 0, 1,   0, 1,-1, 1,-2, 1,-3, 1,
        0, 1, 0, 2, 0, 3, 1, 3,   0, 1, 0, 2, 0, 3, 1, 0,
        1, 1, 1, 2, 1, 3, 1, 0,   0, 1, 0, 2, 0, 3,-1, 3
    };

    public void print()
    {
        // The row buffer has a '#' column on each side of the field_width cells.
        StringBuffer line = new StringBuffer(field_width+2);
        
        // A field value v is printed as key.charAt(v + 1):
        // -1 is a border, 0 is empty, 1..12 are the pieces.
        String key = "# XIVTUSWPRZYL";
        
        long new_time = System.currentTimeMillis();
        
        // Create a line of #'s
        // first line of the print statement
        for ( int i = 0; i < (field_width+2); i++ )
        {
            line.append('#');
        }
        
        // The process stops with status 1 on the 200th solution, before printing it. So at most
        // 199 solutions are shown, and main then never prints "Done!".
        if(++solution_count==200)
        {
            System.exit(1);
        }

        // This is the average milliseconds per solution so far. solution_count was raised first,
        // so the division never sees zero.
        System.out.println("Solution #" + solution_count + " time " + 
                           ((new_time - start_time) / solution_count));
                        
        System.out.println(line);
        
        // print each row of the field
        for ( int i = 0; i < field_height; i++ )
        {
            // set the row inner text
            for ( int j = 0; j < field_width; j++ )
            {
                // The stride of field_width + 1 skips the border cell at the end of each row.
                int k = j + i * (field_width+1);
                line.setCharAt(j + 1, key.charAt(field[k] + 1));
            }
            System.out.println(line);
        }
        
        // last line print-out
        for ( int i = 1; i < (field_width+1); i++ )
        {
            line.setCharAt(i, '#');
        }
        System.out.println(line);
        
    }
    
    /**
     * This is a backtracking search. Every cell before pos is already filled, so the first empty
     * cell is at or after pos.
     */
    public void solve(int pos)
    {
        // all twelve pieces are placed
        if (lastpiece == 12) 
        {
            print();
        } 
        else 
        {
            // lastpiece is raised here and lowered on both exits, so on return it again holds the
            // value it had on entry.
            lastpiece++;
                    
            // find first blank space to put a unit in 
            // as an index/offset into the field
            while (field[pos] != 0) 
            {
                pos++;
            }
    
            // Give up if neither the square to the right nor the one below
            // is free.
            if (field[pos + 1] != 0 && field[pos + field_width + 1] != 0) 
            {
                // No room to place the next piece.
                lastpiece--;
                // The cells left of and above pos are already filled. With the right and lower
                // cells filled too, this empty cell can never be covered.
                return;
            }
            
            // check the array for an entry not used
            for( int unit = 0; unit < 12; unit++ )
            {
                orientItem thisunit = orient_array[unit];
                // if we have found an unused unit, then ...
                if( thisunit.free != true ) continue;

                // orient_list holds four offsets per orientation, read one after another. ptr
                // advances by four per orientation whether or not the piece fits.
                int ptr = 0;
                int code = unit + 1;
                int number_orientations = thisunit.num_orients;
                
                // Iterate through each orientation, moving along four 
                // offsets for each orientation.
                for( int index = 0; index < (number_orientations); index++)
                {
                    // The && test below stops at the first nonzero cell. Later offsets are read
                    // only when all earlier ones are free.
                    int offset1 = thisunit.orient_list[ptr++] + pos;
                    int offset2 = thisunit.orient_list[ptr++] + pos;
                    int offset3 = thisunit.orient_list[ptr++] + pos;
                    int offset4 = thisunit.orient_list[ptr++] + pos;
    
                    // Can we place this unit?
                    if( (field[offset1] == 0) && (field[offset2] == 0) && 
                        (field[offset3] == 0) && (field[offset4] == 0) )
                    {
                        // pos is the fifth cell of the piece; the four offsets give the other
                        // four.
                        field[offset4] = field[offset3] = field[offset2] =
                        field[offset1] = 
                        field[pos] = code;
                        
                        orient_array[unit].free = false;
                        // The same pos is passed on. It is now filled, so the scan in the nested
                        // call moves past it.
                        solve(pos);
                        orient_array[unit].free = true;
                        
                        // Place new unit, call ourselves recursively for
                        // the next unit, remove the unit, then try the next.
                        field[offset4] = field[offset3] = field[offset2] =
                        field[offset1] =
                        field[pos] = 0;
                    }
                }
            }
            lastpiece--;
        }
        return;
    }
    
    public pento(int size)
    {
		// Twelve pieces of 5 cells cover 60 cells, so width is 60 / size. A size that does not
		// divide 60 gives fewer cells, for example 7 by 8 = 56, and no solution.
		int width  = 60/size;

        start_time = System.currentTimeMillis();
        lastpiece = 0;
        solution_count = 0;
        
        // The extra column per row and extra row hold the borders. For size 6 this is 11 * 7 = 77
        // cells.
        field  = new int[(width+1)*(size+1)];
        field_height = size;
        field_width  = width;
        
        // Clear the field row by row
        //
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < size; y++)
            {
                field [ x + (y * width) ] = 0;
            }
        }

        /* Create the horizontal (bottom) border */
        for (int x = 0; x < width; x++)
        {
            field[x + (size * (width+1))] = -1;
        }

        /* Create the vertical (right side) border */
        for (int y = 0; y < size; y++)
        {
            // With stride width + 1, this cell also lies just left of column 0 of the next row. A
            // step off either side edge therefore lands on -1.
            field[width + (y * (width+1))] = -1;
        }       

        orient_array = new orientItem[12];
        orient_array[0] = new orientItem( 1, width, pento.orient0 );
        // The second 'I' orientation is used only when there are more than four rows.
        orient_array[1] = new orientItem( (size > 4) ? 2 : 1, width, pento.orient1 );
        orient_array[2] = new orientItem( 4, width, pento.orient2 );
        orient_array[3] = new orientItem( 4, width, pento.orient3 );
        orient_array[4] = new orientItem( 4, width, pento.orient4 );
        orient_array[5] = new orientItem( 4, width, pento.orient5 );
        orient_array[6] = new orientItem( 4, width, pento.orient6 );
        orient_array[7] = new orientItem( 8, width, pento.orient7 );
        orient_array[8] = new orientItem( 8, width, pento.orient8 );
        // With three rows or fewer, only the first four orientations of these pieces are used.
        orient_array[9]  = new orientItem( (size > 3) ? 8 : 4, width, pento.orient9);
        orient_array[10] = new orientItem( (size > 3) ? 8 : 4, width, pento.orient10);
        orient_array[11] = new orientItem( (size > 3) ? 8 : 4, width, pento.orient11);
    }

    public static void main( String[] args )
    {
        // This builds a 6 by 10 board.
        pento mypent = new pento(6);
        
        System.out.println("Starting puzzle...");

        mypent.solve(0);
    
        System.out.println("Done!");
    }
    
}

package cysaren.tests;

/**
 * One pentomino for pento: whether it is still free, and its orientations as field offsets.
 */
class orientItem
{
    boolean free = true;

    int num_orients;

    /**
     * Four offsets per orientation, relative to the cell the piece is anchored at.
     */
    int orient_list[];

    /**
     * orient holds (dx, dy) pairs, four per orientation; a row of the field is width + 1 cells
     * long, the extra cell being the border.
     */
    orientItem( int num_orients, int width, int orient[] )
    {
        this.num_orients = num_orients;
        orient_list = new int[4 * num_orients];
        for ( int i = 0; i < orient_list.length; i++ )
        {
            orient_list[i] = orient[2 * i] + orient[2 * i + 1] * (width + 1);
        }
    }
}

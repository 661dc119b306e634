/*
 * Maps a Double value to a pair of integers, a group and a scale, by finding the band that holds
 * it in one of two fixed tables, with the order argument choosing the table. All the work happens
 * once, in the constructor, which sets the two private fields. getColor and getScale then only
 * read those fields. The results never change for the life of the object, so a new value needs a
 * new instance.
 */
package ai.dordevik.anuracream.utils

import android.util.Range

/**
 * With order 1 the first table is used, covering groups 1 to 5 up to 100.0. With order 2 the
 * second table is used, covering groups 1 to 4 up to 100.0. Any other order leaves both results at
 * 0.
 */
class ColorReturner (value: Double, order: Int){

        /**
         * Stays 0 when no row holds the value, as with a negative value, a value above 100.0 or an
         * unknown order. Every row in both tables has a group from 1 to 5, so 0 can only mean no
         * match.
         */
        private var group = 0
        /**
         * Position of the band within its group, from 0 to 9. It is also 0 when nothing matches.
         */
        private var scale = 0

            init {
                // Both tables are built anew on each construction and dropped after the lookup.
                // Each group is split into ten bands, scale 0 to 9. In this table the bands are
                // about 0.94 wide in group 1 above 10.0, 0.65 in group 2, 0.5 in groups 3 and 4
                // and 2.5 in group 5.
                val list = ArrayList<DialRangeHelper>()

                //evenly separated
                list.add(DialRangeHelper(1, 0, Range.create(0.0, 10.00)))
                // Range.create makes closed ranges, so each shared cut point, such as 10.0, lies
                // in two neighbouring rows.
                list.add(DialRangeHelper(1, 1, Range.create(10.0, 10.94)))
                list.add(DialRangeHelper(1, 2, Range.create(10.94, 11.89)))
                list.add(DialRangeHelper(1, 3, Range.create(11.89, 12.83)))
                list.add(DialRangeHelper(1, 4, Range.create(12.83, 13.78)))
                list.add(DialRangeHelper(1, 5, Range.create(13.78, 14.72)))
                list.add(DialRangeHelper(1, 6, Range.create(14.72, 15.67)))
                list.add(DialRangeHelper(1, 7, Range.create(15.67, 16.61)))
                list.add(DialRangeHelper(1, 8, Range.create(16.61, 17.56)))
                list.add(DialRangeHelper(1, 9, Range.create(17.56, 18.50)))
                list.add(DialRangeHelper(2, 0, Range.create(18.50, 19.15)))
                list.add(DialRangeHelper(2, 1, Range.create(19.15, 19.80)))
                list.add(DialRangeHelper(2, 2, Range.create(19.80, 20.45)))
                list.add(DialRangeHelper(2, 3, Range.create(20.45, 21.10)))
                list.add(DialRangeHelper(2, 4, Range.create(21.10, 21.75)))
                list.add(DialRangeHelper(2, 5, Range.create(21.75, 22.40)))
                list.add(DialRangeHelper(2, 6, Range.create(22.40, 23.05)))
                list.add(DialRangeHelper(2, 7, Range.create(23.05, 23.70)))
                list.add(DialRangeHelper(2, 8, Range.create(23.70, 24.35)))
                list.add(DialRangeHelper(2, 9, Range.create(24.35, 25.00)))
                list.add(DialRangeHelper(3, 0, Range.create(25.00, 25.50)))
                list.add(DialRangeHelper(3, 1, Range.create(25.50, 26.00)))
                list.add(DialRangeHelper(3, 2, Range.create(26.00, 26.50)))
                list.add(DialRangeHelper(3, 3, Range.create(26.50, 27.00)))
                list.add(DialRangeHelper(3, 4, Range.create(27.00, 27.50)))
                list.add(DialRangeHelper(3, 5, Range.create(27.50, 28.00)))
                list.add(DialRangeHelper(3, 6, Range.create(28.00, 28.50)))
                list.add(DialRangeHelper(3, 7, Range.create(28.50, 29.00)))
                list.add(DialRangeHelper(3, 8, Range.create(29.00, 29.50)))
                list.add(DialRangeHelper(3, 9, Range.create(29.50, 30.00)))
                list.add(DialRangeHelper(4, 0, Range.create(30.00, 30.50)))
                list.add(DialRangeHelper(4, 1, Range.create(30.50, 31.00)))
                list.add(DialRangeHelper(4, 2, Range.create(31.00, 31.50)))
                list.add(DialRangeHelper(4, 3, Range.create(31.50, 32.00)))
                list.add(DialRangeHelper(4, 4, Range.create(32.00, 32.50)))
                list.add(DialRangeHelper(4, 5, Range.create(32.50, 33.00)))
                list.add(DialRangeHelper(4, 6, Range.create(33.00, 33.50)))
                list.add(DialRangeHelper(4, 7, Range.create(33.50, 34.00)))
                list.add(DialRangeHelper(4, 8, Range.create(34.00, 34.50)))
                list.add(DialRangeHelper(4, 9, Range.create(34.50, 35.00)))
                list.add(DialRangeHelper(5, 0, Range.create(35.00, 37.50)))
                list.add(DialRangeHelper(5, 1, Range.create(37.50, 40.00)))
                list.add(DialRangeHelper(5, 2, Range.create(40.00, 42.50)))
                list.add(DialRangeHelper(5, 3, Range.create(42.50, 45.00)))
                list.add(DialRangeHelper(5, 4, Range.create(45.00, 47.50)))
                list.add(DialRangeHelper(5, 5, Range.create(47.50, 50.00)))
                list.add(DialRangeHelper(5, 6, Range.create(50.00, 52.50)))
                list.add(DialRangeHelper(5, 7, Range.create(52.50, 55.00)))
                list.add(DialRangeHelper(5, 8, Range.create(55.00, 57.50)))
                // This last row is far wider than the others, so every value from 57.50 up to
                // 100.0 gives group 5, scale 9.
                list.add(DialRangeHelper(5, 9, Range.create(57.50, 100.0)))


                //Similarity range
                val similarityList = ArrayList<DialRangeHelper>()
                // The first ten rows of the two tables match up to 18.50. Above that the bands
                // are narrower and the cut points shift, so the same value can get a different
                // result in each table.
                similarityList.add(DialRangeHelper(1, 0, Range.create(0.0, 10.00)))
                similarityList.add(DialRangeHelper(1, 1, Range.create(10.0, 10.94)))
                similarityList.add(DialRangeHelper(1, 2, Range.create(10.94, 11.89)))
                similarityList.add(DialRangeHelper(1, 3, Range.create(11.89, 12.83)))
                similarityList.add(DialRangeHelper(1, 4, Range.create(12.83, 13.78)))
                similarityList.add(DialRangeHelper(1, 5, Range.create(13.78, 14.72)))
                similarityList.add(DialRangeHelper(1, 6, Range.create(14.72, 15.67)))
                similarityList.add(DialRangeHelper(1, 7, Range.create(15.67, 16.61)))
                similarityList.add(DialRangeHelper(1, 8, Range.create(16.61, 17.56)))
                similarityList.add(DialRangeHelper(1, 9, Range.create(17.56, 18.50)))
                // From here on, the bands in this table are 0.55 wide in group 2, 0.4 in group 3
                // and 0.7 in group 4.
                similarityList.add(DialRangeHelper(2, 0, Range.create(18.50, 19.05)))
                similarityList.add(DialRangeHelper(2, 1, Range.create(19.05, 19.60)))
                similarityList.add(DialRangeHelper(2, 2, Range.create(19.60, 20.15)))
                similarityList.add(DialRangeHelper(2, 3, Range.create(20.15, 20.70)))
                similarityList.add(DialRangeHelper(2, 4, Range.create(20.70, 21.25)))
                similarityList.add(DialRangeHelper(2, 5, Range.create(21.25, 21.80)))
                similarityList.add(DialRangeHelper(2, 6, Range.create(21.80, 22.35)))
                similarityList.add(DialRangeHelper(2, 7, Range.create(22.35, 22.90)))
                similarityList.add(DialRangeHelper(2, 8, Range.create(22.90, 23.45)))
                similarityList.add(DialRangeHelper(2, 9, Range.create(23.45, 24.00)))
                similarityList.add(DialRangeHelper(3, 0, Range.create(24.00, 24.40)))
                similarityList.add(DialRangeHelper(3, 1, Range.create(24.40, 24.80)))
                similarityList.add(DialRangeHelper(3, 2, Range.create(24.80, 25.20)))
                similarityList.add(DialRangeHelper(3, 3, Range.create(25.20, 25.60)))
                similarityList.add(DialRangeHelper(3, 4, Range.create(25.60, 26.00)))
                similarityList.add(DialRangeHelper(3, 5, Range.create(26.00, 26.40)))
                similarityList.add(DialRangeHelper(3, 6, Range.create(26.40, 26.80)))
                similarityList.add(DialRangeHelper(3, 7, Range.create(26.80, 27.20)))
                similarityList.add(DialRangeHelper(3, 8, Range.create(27.20, 27.60)))
                similarityList.add(DialRangeHelper(3, 9, Range.create(27.60, 28.00)))
                similarityList.add(DialRangeHelper(4, 0, Range.create(28.00, 28.70)))
                similarityList.add(DialRangeHelper(4, 1, Range.create(28.70, 29.40)))
                similarityList.add(DialRangeHelper(4, 2, Range.create(29.40, 30.10)))
                similarityList.add(DialRangeHelper(4, 3, Range.create(30.10, 30.80)))
                similarityList.add(DialRangeHelper(4, 4, Range.create(30.80, 31.50)))
                similarityList.add(DialRangeHelper(4, 5, Range.create(31.50, 32.20)))
                similarityList.add(DialRangeHelper(4, 6, Range.create(32.20, 32.90)))
                similarityList.add(DialRangeHelper(4, 7, Range.create(32.90, 33.60)))
                similarityList.add(DialRangeHelper(4, 8, Range.create(33.60, 34.30)))
                // This table has no group 5, so this last row takes every value from 34.30 up to
                // 100.0 as group 4, scale 9.
                similarityList.add(DialRangeHelper(4, 9, Range.create(34.30, 100.0)))

                if(order == 1) {
                    // The loop has no break, so a value on a cut point keeps the later row. For
                    // example, 25.0 matches (2,9) and then (3,0), which leaves group 3, scale 0.
                    for (helper in list){
                        if(helper.range.contains(value)){
                            group = helper.group
                            scale = helper.scale
                        }
                    }
                } else if(order == 2) {
                    // The same last-match rule applies here. For example, 25.0 falls only in the
                    // 24.80 to 25.20 row and gives group 3, scale 2, unlike order 1.
                    for (helper in similarityList){
                        if(helper.range.contains(value)){
                            group = helper.group
                            scale = helper.scale
                        }
                    }
                }
        }

    /**
     * Returns the group found in the constructor, from 1 to 5, or 0 when no row matched.
     */
    fun getColor(): Int {
            return group
    }

    /**
     * Returns the scale digit found in the constructor. Since 0 is also the result when nothing
     * matched, only getColor tells the two cases apart.
     */
    fun getScale(): Int {
        return scale
    }
}

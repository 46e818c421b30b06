/*
 * Holds fixed tables of int identifiers and standalone int constants, all public static members
 * with no methods, so other code uses them only by reading the fields directly. Each int[] is an
 * ordered list whose entries are reached by position. The plain int constants range from 0 to 126
 * and fit such positions. Nothing in the class ties a given constant to a given array. The caller
 * picks the pairing, and the only runtime check on that choice is Java's array bounds check. The
 * arrays are built once when the class is initialized, and every reader then shares them.
 */
package app.styleable;

/**
 * The class is declared abstract and has only static members, so it is never instantiated
 * directly; its contents are reached as StyleableIds.fieldName.
 */
public abstract class StyleableIds {
    /**
     * Holds 29 ascending entries at positions 0 to 28, so a constant read against it must be below
     * 29; 86 or 126 would throw ArrayIndexOutOfBoundsException. The final modifier fixes only the
     * reference, so writing an element through any reader changes it for every other reader.
     * Inserting a value shifts every later entry up one position, and any constant used with this
     * array would have to move with it.
     */
    public static final int[] attrsMain = {0x7f030034, 0x7f030036, 0x7f030037, 0x7f03006f, 0x7f030070, 0x7f030071,
            0x7f030072, 0x7f030073, 0x7f030074, 0x7f030076, 0x7f03007b, 0x7f03007c, 0x7f03008f, 0x7f0300a3, 0x7f0300a4,
            0x7f0300a5, 0x7f0300a6, 0x7f0300a7, 0x7f0300ae, 0x7f0300b1, 0x7f0300fc, 0x7f030107, 0x7f030113, 0x7f030116,
            0x7f030117, 0x7f030134, 0x7f030137, 0x7f030153, 0x7f03015c};
    /**
     * This single-entry array accepts only position 0. Its one value also opens attrsGroupK, but
     * the two initializers create separate arrays, so writing into one leaves the other unchanged.
     */
    public static final int[] attrsSingleA = {0x010100b3};
    /**
     * Like every int constant here, this is a compile-time constant, so javac copies its value
     * into the calling code. A changed value reaches callers in other classes only after they are
     * recompiled.
     */
    public static final int attrIndex1 = 2;
    public static final int[] attrsSingleB = {0x0101013f};
    public static final int attrIndex2 = 1;
    /**
     * A zero-length array: a loop over it runs zero times, and any index, even 0, throws. It is a
     * different object from attrsEmptyO, so the two compare unequal with ==.
     */
    public static final int[] attrsEmpty = {};
    /**
     * Holds six entries, many shared with attrsMain. Because 0x7f03005b is not in attrsMain,
     * positions do not carry over: 0x7f030137 is at 4 here but at 26 in attrsMain.
     */
    public static final int[] attrsSubsetY = {
            0x7f030034, 0x7f030036, 0x7f03005b, 0x7f0300a3, 0x7f030137, 0x7f03015c
    };
    public static final int attrIndex3 = 4;
    /**
     * The value 13 is out of range for the six-entry attrsSubsetY above. Read against attrsMain,
     * it selects 0x7f0300a3.
     */
    public static final int attrIndex4 = 13;
    public static final int[] attrsPairE = {0x7f030092, 0x7f0300af};
    public static final int attrIndex5 = 2;
    public static final int attrIndex6 = 3;
    /**
     * The value 86 exceeds the length of every array in the class except attrsLargeSet, whose 127
     * entries make it the only array this value can index.
     */
    public static final int attrIndex7 = 86;
    public static final int[] attrsGroupF = {
            0x010100f2, 0x7f030045, 0x7f030046, 0x7f0300f0, 0x7f0300f1, 0x7f030104, 0x7f03012a, 0x7f03012b
    };
    public static final int[] attrsEmptyO = {};
    public static final int[] attrsGroupP = {0x01010119, 0x7f030130, 0x7f030151, 0x7f030152};
    public static final int attrIndex8 = 5;
    public static final int attrIndex9 = 4;
    /**
     * Together with the constants that follow, this starts a run of values rising by one from 116
     * to 126. All of them fall inside attrsLargeSet's positions 0 to 126 and outside every other
     * array.
     */
    public static final int attrIndex10 = 116;
    public static final int[] attrsGroupT = {0x01010142, 0x7f03014e, 0x7f03014f, 0x7f030150};
    public static final int attrIndex11 = 6;
    public static final int attrIndex12 = 0;
    public static final int attrIndex13 = 5;
    public static final int attrIndex14 = 117;
    public static final int[] attrsGroupY = {
            0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393
    };
    public static final int attrIndex15 = 7;
    public static final int attrIndex16 = 1;
    public static final int attrIndex17 = 118;
    /**
     * Holds 22 entries at positions 0 to 21, in ascending order, with the single value below
     * 0x7f000000 first at position 0.
     */
    public static final int[] attrsGroupG = {
            0x01010034, 0x7f03002f, 0x7f030030, 0x7f030031, 0x7f030032, 0x7f030033, 0x7f030080, 0x7f030081, 0x7f030082,
            0x7f030083, 0x7f030085, 0x7f030086, 0x7f030087, 0x7f030088, 0x7f030090, 0x7f030093, 0x7f030095, 0x7f03009f,
            0x7f0300b3, 0x7f0300eb, 0x7f03013d, 0x7f030148
    };
    public static final int attrIndex18 = 8;
    public static final int attrIndex19 = 2;
    public static final int attrIndex20 = 119;
    /**
     * The longest table, with 127 entries at positions 0 to 126. The largest constant in the
     * class, 126, lands on its final entry, 0x7f03017a.
     */
    public static final int[] attrsLargeSet = {
            0x01010057, 0x010100ae, 0x7f030000, 0x7f030001, 0x7f030002, 0x7f030003, 0x7f030004, 0x7f030005,
            0x7f030006, 0x7f030007, 0x7f030008, 0x7f030009, 0x7f03000a, 0x7f03000b, 0x7f03000c, 0x7f03000e,
            0x7f03000f, 0x7f030010, 0x7f030011, 0x7f030012, 0x7f030013, 0x7f030014, 0x7f030015, 0x7f030016,
            0x7f030017, 0x7f030018, 0x7f030019, 0x7f03001a, 0x7f03001b, 0x7f03001c, 0x7f03001d, 0x7f03001e,
            0x7f03001f, 0x7f030020, 0x7f030023, 0x7f030024, 0x7f030025, 0x7f030026, 0x7f030027, 0x7f03002e,
            0x7f03003d, 0x7f03003e, 0x7f03003f, 0x7f030040, 0x7f030041, 0x7f030042, 0x7f030048, 0x7f030049,
            0x7f030057, 0x7f030058, 0x7f03005f, 0x7f030060, 0x7f030061, 0x7f030062, 0x7f030063, 0x7f030064,
            0x7f030065, 0x7f030066, 0x7f030067, 0x7f030069, 0x7f030075, 0x7f030078, 0x7f030079, 0x7f03007a,
            0x7f03007d, 0x7f03007f, 0x7f03008a, 0x7f03008b, 0x7f03008c, 0x7f03008d, 0x7f03008e, 0x7f0300a5,
            0x7f0300ad, 0x7f0300ec, 0x7f0300ed, 0x7f0300ee, 0x7f0300ef, 0x7f0300f2, 0x7f0300f3, 0x7f0300f4,
            0x7f0300f5, 0x7f0300f6, 0x7f0300f7, 0x7f0300f8, 0x7f0300f9, 0x7f0300fa, 0x7f03010f, 0x7f030110,
            0x7f030111, 0x7f030112, 0x7f030114, 0x7f03011b, 0x7f03011c, 0x7f03011d, 0x7f03011e, 0x7f030122,
            0x7f030123, 0x7f030124, 0x7f030125, 0x7f03012d, 0x7f03012e, 0x7f03013b, 0x7f03013e, 0x7f03013f,
            0x7f030140, 0x7f030141, 0x7f030142, 0x7f030143, 0x7f030144, 0x7f030145, 0x7f030146, 0x7f030147,
            0x7f03015d, 0x7f03015e, 0x7f03015f, 0x7f030160, 0x7f03016f, 0x7f030171, 0x7f030172, 0x7f030173,
            0x7f030174, 0x7f030175, 0x7f030176, 0x7f030177, 0x7f030178, 0x7f030179, 0x7f03017a
    };
    public static final int attrIndex21 = 9;
    public static final int attrIndex22 = 3;
    public static final int[] attrsSingleN = {0x7f030028};
    public static final int attrIndex23 = 0;
    public static final int[] attrsGroupPo = {0x01010108, 0x7f030054, 0x7f030055, 0x7f030056};
    public static final int attrIndex24 = 120;
    public static final int attrIndex25 = 10;
    public static final int attrIndex26 = 10;
    public static final int attrIndex27 = 1;
    public static final int attrIndex28 = 121;
    public static final int[] attrsGroupU = {0x01010107, 0x7f030043, 0x7f03004a, 0x7f03004b};
    public static final int attrIndex29 = 11;
    public static final int attrIndex30 = 11;
    public static final int attrIndex31 = 2;
    public static final int attrIndex32 = 122;
    public static final int[] attrsGroupZ = {
            0x7f03002c, 0x7f03002d, 0x7f03003a, 0x7f03005e, 0x7f030084, 0x7f0300a1, 0x7f03012c, 0x7f03014a
    };
    public static final int attrIndex33 = 12;
    public static final int attrIndex34 = 12;
    public static final int attrIndex35 = 3;
    public static final int attrIndex36 = 123;
    public static final int[] attrsGroupA1 = {
            0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128, 0x7f03007c, 0x7f03007e, 0x7f030102, 0x7f030128
    };
    public static final int attrIndex37 = 13;
    public static final int attrIndex38 = 13;
    public static final int attrIndex39 = 4;
    public static final int attrIndex40 = 124;
    public static final int[] attrsGroupK = {0x010100b3, 0x010100f4, 0x010100f5, 0x01010181};
    public static final int attrIndex41 = 14;
    public static final int attrIndex42 = 14;
    public static final int attrIndex43 = 5;
    public static final int attrIndex44 = 125;
    /**
     * With two entries, only positions 0 and 1 are valid here; a constant such as attrIndex47 = 6
     * would throw if read against it.
     */
    public static final int[] attrsPairL = {0x010102ac, 0x010102ad};
    public static final int attrIndex45 = 15;
    public static final int attrIndex46 = 15;
    public static final int attrIndex47 = 6;
    public static final int attrIndex48 = 126;
    public static final int[] attrsGroupO = {0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0};
    public static final int attrIndex49 = 16;
    public static final int attrIndex50 = 7;
    public static final int attrIndex51 = 17;
    /**
     * Holds 23 entries. The 13 values below 0x7f000000 fill positions 0 to 12, and 0x7f03000d
     * starts at position 13.
     */
    public static final int[] attrsLargeV = {
            0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1, 0x010101e2,
            0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f03000d, 0x7f030021, 0x7f030022, 0x7f03002a, 0x7f03006e,
            0x7f0300a8, 0x7f0300a9, 0x7f030109, 0x7f030127, 0x7f030161
    };
    /**
     * Holds nine entries. 0x010100ae is at position 0 here but at position 1 in attrsLargeSet, so
     * the same value needs a different position in each table.
     */
    public static final int[] attrsGroupT1 = {
            0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131, 0x7f030115, 0x7f030132
    };
    public static final int attrIndex52 = 0;
    public static final int attrIndex53 = 0;
    public static final int attrIndex54 = 18;
    public static final int[] attrsGroupY1 = {0x01010176, 0x010102c9, 0x7f03010a};
    public static final int attrIndex55 = 2;
    public static final int attrIndex56 = 19;
    public static final int attrIndex57 = 3;
    public static final int[] attrsSingleB2 = {0x7f030131};
    public static final int attrIndex58 = 1;
    public static final int attrIndex59 = 0;
    public static final int attrIndex60 = 20;
    public static final int[] attrsPairC = {0x7f03010b, 0x7f03010e};
    public static final int attrIndex61 = 4;
    public static final int attrIndex62 = 2;
    public static final int attrIndex63 = 1;
    public static final int attrIndex64 = 21;
    public static final int[] attrsGroupF2 = {
            0x010100da, 0x0101011f, 0x01010220, 0x01010264, 0x7f03005a, 0x7f03006a, 0x7f030077, 0x7f0300a2, 0x7f0300aa,
            0x7f0300b8, 0x7f030118, 0x7f030119, 0x7f030120, 0x7f030121, 0x7f030133, 0x7f030138, 0x7f030170
    };
    public static final int attrIndex65 = 5;
    public static final int attrIndex66 = 3;
    public static final int attrIndex67 = 2;
    public static final int attrIndex68 = 22;
    /**
     * Holds five entries, with 0x7f030113 last at position 4. The same value is at position 22 in
     * attrsMain and position 17 in attrsLargeExtra.
     */
    public static final int[] attrsGroupG2 = {0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f030113};
    public static final int attrIndex69 = 6;
    public static final int attrIndex70 = 3;
    public static final int attrIndex71 = 7;
    /**
     * Holds fourteen entries at positions 0 to 13; the three values below 0x7f000000 come first.
     */
    public static final int[] attrsGroupM = {
            0x01010124, 0x01010125, 0x01010142, 0x7f030129, 0x7f03012f, 0x7f030139, 0x7f03013a, 0x7f03013c, 0x7f03014b,
            0x7f03014c, 0x7f03014d, 0x7f030162, 0x7f030163, 0x7f030164
    };
    /**
     * The constants from here on are small values that repeat often, such as 0, 1 and 2. Two
     * constants with equal values are interchangeable to the compiler, and only the calling code
     * decides which array each is read against.
     */
    public static final int attrIndex72 = 0;
    public static final int attrIndex73 = 1;
    public static final int attrIndex74 = 8;
    public static final int attrIndex75 = 1;
    public static final int attrIndex76 = 0;
    public static final int attrIndex77 = 5;
    public static final int attrIndex78 = 9;
    public static final int attrIndex79 = 2;
    public static final int attrIndex80 = 1;
    public static final int attrIndex81 = 7;
    public static final int attrIndex82 = 10;
    public static final int attrIndex83 = 3;
    public static final int attrIndex84 = 2;
    public static final int attrIndex85 = 8;
    public static final int attrIndex86 = 11;
    public static final int attrIndex87 = 3;
    public static final int attrIndex88 = 12;
    /**
     * Holds sixteen entries: the twelve values below 0x7f000000 fill positions 0 to 11, and the
     * 0x7f03 values take positions 12 to 15.
     */
    public static final int[] attrsGroupB = {
            0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 0x01010162, 0x01010163,
            0x01010164, 0x010103ac, 0x01010585, 0x7f030095, 0x7f03009f, 0x7f03013d, 0x7f030148
    };
    /**
     * Holds thirty entries at positions 0 to 29, one more than attrsMain. This makes it the only
     * array besides attrsLargeSet that position 29 fits.
     */
    public static final int[] attrsLargeExtra = {
            0x010100af, 0x01010140, 0x7f030044, 0x7f03005c, 0x7f03005d, 0x7f03006f, 0x7f030070, 0x7f030071, 0x7f030072,
            0x7f030073, 0x7f030074, 0x7f0300fc, 0x7f0300fd, 0x7f030101, 0x7f030103, 0x7f030105, 0x7f030106, 0x7f030113,
            0x7f030134, 0x7f030135, 0x7f030136, 0x7f030153, 0x7f030154, 0x7f030155, 0x7f030156, 0x7f030157, 0x7f030158,
            0x7f030159, 0x7f03015a, 0x7f03015b
    };
    public static final int[] attrsGroupMixed = {0x01010000, 0x010100da, 0x7f03010c, 0x7f03010d, 0x7f030149};
    /**
     * This array and the next each hold three entries and share no value, so the same position
     * read against each returns different identifiers.
     */
    public static final int[] attrsTripleFirst = {0x010100d4, 0x7f030038, 0x7f030039};
    public static final int[] attrsTripleSecond = {0x010100d0, 0x010100f2, 0x010100f3};
    /**
     * From here to the end the constants range from 0 to 29. Any value from 3 up fails against the
     * two-entry and three-entry arrays above.
     */
    public static final int attrIndex89 = 0;
    public static final int attrIndex90 = 0;
    public static final int attrIndex91 = 13;
    public static final int attrIndex92 = 1;
    public static final int attrIndex93 = 2;
    public static final int attrIndex94 = 14;
    public static final int attrIndex95 = 0;
    public static final int attrIndex96 = 2;
    public static final int attrIndex97 = 0;
    public static final int attrIndex98 = 15;
    public static final int attrIndex99 = 1;
    public static final int attrIndex100 = 3;
    public static final int attrIndex101 = 1;
    public static final int attrIndex102 = 16;
    public static final int attrIndex103 = 2;
    public static final int attrIndex104 = 4;
    public static final int attrIndex105 = 2;
    public static final int attrIndex106 = 0;
    public static final int attrIndex107 = 17;
    public static final int attrIndex108 = 3;
    public static final int attrIndex109 = 5;
    public static final int attrIndex110 = 3;
    public static final int attrIndex111 = 1;
    public static final int attrIndex112 = 18;
    public static final int attrIndex113 = 7;
    public static final int attrIndex114 = 6;
    public static final int attrIndex115 = 4;
    public static final int attrIndex116 = 19;
    public static final int attrIndex117 = 9;
    public static final int attrIndex118 = 5;
    public static final int attrIndex119 = 20;
    public static final int attrIndex120 = 10;
    public static final int attrIndex121 = 1;
    public static final int attrIndex122 = 6;
    public static final int attrIndex123 = 0;
    public static final int attrIndex124 = 21;
    public static final int attrIndex125 = 12;
    public static final int attrIndex126 = 2;
    public static final int attrIndex127 = 7;
    public static final int attrIndex128 = 1;
    public static final int attrIndex129 = 22;
    public static final int attrIndex130 = 13;
    public static final int attrIndex131 = 3;
    public static final int attrIndex132 = 8;
    public static final int attrIndex133 = 2;
    public static final int attrIndex134 = 23;
    public static final int attrIndex135 = 14;
    public static final int attrIndex136 = 4;
    public static final int attrIndex137 = 3;
    public static final int attrIndex138 = 24;
    public static final int attrIndex139 = 15;
    public static final int attrIndex140 = 5;
    public static final int attrIndex141 = 4;
    public static final int attrIndex142 = 25;
    public static final int attrIndex143 = 17;
    public static final int attrIndex144 = 6;
    /**
     * A value of 0 is valid for every non-empty array; attrsEmpty and attrsEmptyO are the only
     * arrays that reject it.
     */
    public static final int attrIndex145 = 0;
    public static final int attrIndex146 = 26;
    public static final int attrIndex147 = 20;
    public static final int attrIndex148 = 7;
    public static final int attrIndex149 = 1;
    public static final int attrIndex150 = 0;
    public static final int attrIndex151 = 27;
    public static final int attrIndex152 = 22;
    public static final int attrIndex153 = 8;
    public static final int attrIndex154 = 1;
    public static final int attrIndex155 = 28;
    public static final int attrIndex156 = 25;
    public static final int attrIndex157 = 9;
    public static final int attrIndex158 = 0;
    public static final int attrIndex159 = 2;
    /**
     * The value 29 is one past attrsMain's last position, so it fits only the 30-entry
     * attrsLargeExtra and the 127-entry attrsLargeSet.
     */
    public static final int attrIndex160 = 29;
    public static final int attrIndex161 = 26;
    public static final int attrIndex162 = 10;
    public static final int attrIndex163 = 1;
    public static final int attrIndex164 = 3;
    public static final int attrIndex165 = 27;
    public static final int attrIndex166 = 11;
    public static final int attrIndex167 = 2;
    public static final int attrIndex168 = 4;
    public static final int attrIndex169 = 0;
    public static final int attrIndex170 = 28;
    public static final int attrIndex171 = 12;
    public static final int attrIndex172 = 3;
    public static final int attrIndex173 = 5;
    public static final int attrIndex174 = 4;
    public static final int attrIndex175 = 13;
    public static final int attrIndex176 = 4;
    public static final int attrIndex177 = 6;
    public static final int attrIndex178 = 0;
    public static final int attrIndex179 = 14;
    public static final int attrIndex180 = 5;
    public static final int attrIndex181 = 7;
    public static final int attrIndex182 = 0;
    public static final int attrIndex183 = 15;
    public static final int attrIndex184 = 8;
    public static final int attrIndex185 = 1;
    public static final int attrIndex186 = 0;
    public static final int attrIndex187 = 18;
    public static final int attrIndex188 = 0;
    public static final int attrIndex189 = 9;
    public static final int attrIndex190 = 2;
    public static final int attrIndex191 = 19;
    public static final int attrIndex192 = 1;
    public static final int attrIndex193 = 10;
    public static final int attrIndex194 = 2;
    public static final int attrIndex195 = 11;
    public static final int attrIndex196 = 0;
    public static final int attrIndex197 = 0;
    public static final int attrIndex198 = 0;
    public static final int attrIndex199 = 3;
    public static final int attrIndex200 = 12;
    /**
     * The value 1 fits every array except the zero-length attrsEmpty and attrsEmptyO and the
     * single-entry attrsSingleA, attrsSingleB, attrsSingleN and attrsSingleB2.
     */
    public static final int attrIndex201 = 1;
}

package at.outliner;

/** Attribute resource id arrays used when reading styled attributes. */
public abstract class StyleableIds {
    /**
     * Every array in this class lists its ids in ascending numeric order, and this one follows
     * that rule. When an array is passed to obtainStyledAttributes, each value in the result is
     * read at the same position as its id here. In this array, 2130968651 is read at index 0 and
     * 2130969823 at index 28. Putting a new id at its sorted place moves every later id up by one
     * index, so readers that use fixed numeric indices need the same change. The fields are final,
     * but that only fixes the reference; the elements can still be written, and every reader
     * shares the one array. The largest id in the class, 2130969893, leaves 16,513,754 of room
     * below Integer.MAX_VALUE (2147483647), so all of these fit as int literals.
     */
    public static final int[] attrIdsSet1 = new int[] {
        2130968651,
        2130968658,
        2130968659,
        2130968894,
        2130968895,
        2130968896,
        2130968897,
        2130968898,
        2130968899,
        2130968940,
        2130968966,
        2130968967,
        2130969006,
        2130969131,
        2130969139,
        2130969145,
        2130969146,
        2130969150,
        2130969164,
        2130969189,
        2130969308,
        2130969433,
        2130969486,
        2130969504,
        2130969505,
        2130969657,
        2130969661,
        2130969809,
        2130969823,
    };

    /**
     * This holds a single id, so any read against it has only index 0. The same id is also at
     * index 0 in attrIdsSet51, attrIdsSet83 and attrIdsSet119, so index 0 means this id in all
     * four.
     */
    public static final int[] attrIdsSet2 = new int[] {
        16842931,
    };

    /**
     * This holds a single id, which is also the first entry of attrIdsSet29. Index 0 picks it out
     * in both arrays.
     */
    public static final int[] attrIdsSet3 = new int[] {
        16843071,
    };

    /**
     * The array is empty: its length is 0, so attrIdsSet4[0] throws
     * ArrayIndexOutOfBoundsException. A read that uses it gives no values to index.
     */
    public static final int[] attrIdsSet4 = new int[] {};

    /**
     * The first two ids match indices 0 and 1 of attrIdsSet1. After that the arrays differ:
     * 2130969131 is at index 3 here but at index 13 in attrIdsSet1. So an index that is valid for
     * one array says nothing about the other.
     */
    public static final int[] attrIdsSet5 = new int[] {
        2130968651,
        2130968658,
        2130968801,
        2130969131,
        2130969661,
        2130969823,
    };

    public static final int[] attrIdsSet6 = new int[] {
        2130969037,
        2130969171,
    };

    public static final int[] attrIdsSet7 = new int[] {
        16842994,
        2130968728,
        2130968731,
        2130969297,
        2130969298,
        2130969429,
        2130969602,
        2130969610,
    };

    /**
     * This holds the same six ids, in the same order, as attrIdsSet149, but it is a separate array
     * object. A write to one does not show in the other, and == is false between them while
     * Arrays.equals is true.
     */
    public static final int[] attrIdsSet8 = new int[] {
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533,
    };

    /**
     * 16843161 is at index 1 here, but at index 0 in attrIdsSet10 and attrIdsSet150.
     */
    public static final int[] attrIdsSet9 = new int[] {
        16842960,
        16843161,
    };

    public static final int[] attrIdsSet10 = new int[] {
        16843161,
        16843849,
        16843850,
        16843851,
    };

    public static final int[] attrIdsSet11 = new int[] {
        16842964,
        16843919,
        16844096,
        2130969006,
        2130969038,
        2130969286,
        2130969287,
        2130969288,
        2130969647,
    };

    public static final int[] attrIdsSet12 = new int[] {
        2130969638,
        2130969639,
        2130969643,
        2130969644,
    };

    public static final int[] attrIdsSet13 = new int[] {
        2130969283,
        2130969284,
        2130969285,
    };

    /**
     * This is empty, like attrIdsSet4, attrIdsSet75, attrIdsSet76 and attrIdsSet77. Each of these
     * is its own zero-length array, not one shared instance.
     */
    public static final int[] attrIdsSet14 = new int[] {};

    public static final int[] attrIdsSet15 = new int[] {
        16843033,
        2130969626,
        2130969806,
        2130969807,
    };

    public static final int[] attrIdsSet16 = new int[] {
        16843074,
        2130969800,
        2130969801,
        2130969802,
    };

    public static final int[] attrIdsSet17 = new int[] {
        16842804,
        16843117,
        16843118,
        16843119,
        16843120,
        16843666,
        16843667,
    };

    /**
     * 2130969109, 2130969118, 2130969710 and 2130969759 are the last four entries here, at indices
     * 18 to 21 of 22. In attrIdsSet158 the same four sit at indices 12 to 15.
     */
    public static final int[] attrIdsSet18 = new int[] {
        16842804,
        2130968644,
        2130968645,
        2130968646,
        2130968647,
        2130968648,
        2130968983,
        2130968984,
        2130968985,
        2130968986,
        2130968988,
        2130968989,
        2130968990,
        2130968991,
        2130969010,
        2130969070,
        2130969109,
        2130969118,
        2130969218,
        2130969290,
        2130969710,
        2130969759,
    };

    /**
     * The two smallest ids are at indices 0 and 1, and the long ascending run starts at index 2.
     * Adding any id smaller than 2130968576 moves that whole run up by one index.
     */
    public static final int[] attrIdsSet19 = new int[] {
        16842839,
        16842926,
        2130968576,
        2130968577,
        2130968578,
        2130968579,
        2130968580,
        2130968581,
        2130968582,
        2130968583,
        2130968584,
        2130968585,
        2130968586,
        2130968587,
        2130968588,
        2130968590,
        2130968591,
        2130968592,
        2130968593,
        2130968594,
        2130968595,
        2130968596,
        2130968597,
        2130968598,
        2130968599,
        2130968600,
        2130968601,
        2130968602,
        2130968603,
        2130968604,
        2130968605,
        2130968606,
        2130968607,
        2130968608,
        2130968613,
        2130968616,
        2130968617,
        2130968618,
        2130968619,
        2130968642,
        2130968701,
        2130968720,
        2130968721,
        2130968722,
        2130968723,
        2130968724,
        2130968733,
        2130968734,
        2130968752,
        2130968764,
        2130968815,
        2130968816,
        2130968817,
        2130968820,
        2130968821,
        2130968822,
        2130968823,
        2130968848,
        2130968850,
        2130968873,
        2130968909,
        2130968957,
        2130968962,
        2130968963,
        2130968969,
        2130968974,
        2130968996,
        2130968998,
        2130969002,
        2130969003,
        2130969005,
        2130969145,
        2130969162,
        2130969293,
        2130969294,
        2130969295,
        2130969296,
        2130969299,
        2130969300,
        2130969301,
        2130969302,
        2130969303,
        2130969304,
        2130969305,
        2130969306,
        2130969307,
        2130969463,
        2130969464,
        2130969465,
        2130969485,
        2130969487,
        2130969509,
        2130969511,
        2130969512,
        2130969513,
        2130969569,
        2130969572,
        2130969574,
        2130969575,
        2130969623,
        2130969624,
        2130969673,
        2130969733,
        2130969735,
        2130969736,
        2130969737,
        2130969739,
        2130969740,
        2130969741,
        2130969742,
        2130969748,
        2130969749,
        2130969826,
        2130969827,
        2130969829,
        2130969830,
        2130969870,
        2130969881,
        2130969882,
        2130969883,
        2130969884,
        2130969885,
        2130969886,
        2130969887,
        2130969888,
        2130969889,
        2130969890,
    };

    public static final int[] attrIdsSet20 = new int[] {
        2130968632,
        2130968633,
        2130968634,
    };

    public static final int[] attrIdsSet21 = new int[] {
        16843534,
        2130969574,
    };

    public static final int[] attrIdsSet22 = new int[] {
        2130968641,
        2130968652,
        2130968662,
        2130968663,
        2130968664,
        2130968665,
        2130968666,
        2130968668,
        2130968669,
        2130968670,
        2130968671,
        2130968672,
        2130968673,
        2130968674,
        2130968675,
        2130968676,
        2130968677,
        2130968678,
        2130969147,
        2130969148,
        2130969217,
        2130969366,
        2130969370,
        2130969441,
        2130969443,
        2130969868,
        2130969869,
    };

    public static final int[] attrIdsSet23 = new int[] {
        16843065,
        2130969136,
        2130969165,
        2130969170,
        2130969380,
        2130969592,
        2130969594,
        2130969838,
        2130969841,
        2130969848,
    };

    public static final int[] attrIdsSet24 = new int[] {
        2130968614,
        2130968660,
        2130969006,
        2130969056,
        2130969057,
        2130969058,
        2130969059,
        2130969060,
        2130969061,
        2130969062,
        2130969140,
        2130969376,
        2130969432,
        2130969455,
        2130969457,
        2130969458,
        2130969519,
    };

    public static final int[] attrIdsSet25 = new int[] {
        16843072,
        2130968886,
        2130969183,
        2130969578,
        2130969586,
    };

    public static final int[] attrIdsSet26 = new int[] {
        16843039,
        16843040,
        16843840,
        2130968660,
        2130968690,
        2130968691,
        2130968692,
        2130968693,
        2130968694,
        2130968696,
        2130968697,
        2130968698,
        2130968699,
        2130969126,
        2130969313,
        2130969314,
        2130969315,
        2130969455,
        2130969457,
        2130969458,
        2130969462,
        2130969578,
        2130969586,
        2130969591,
    };

    public static final int[] attrIdsSet27 = new int[] {
        2130968623,
    };

    public static final int[] attrIdsSet28 = new int[] {
        2130969508,
        2130969589,
    };

    public static final int[] attrIdsSet29 = new int[] {
        16843071,
        16843072,
        2130968737,
        2130968738,
        2130968739,
        2130968741,
        2130968742,
        2130968743,
        2130968900,
        2130968901,
        2130968903,
        2130968904,
        2130968906,
    };

    public static final int[] attrIdsSet30 = new int[] {
        2130968745,
    };

    /**
     * These six ids also appear in attrIdsSet154 and attrIdsSet155, which add entries between
     * them. For example, 2130968965 is at index 3 here but at index 5 there, because 16843627 and
     * 16843628 come before it in those arrays.
     */
    public static final int[] attrIdsSet31 = new int[] {
        16843247,
        16843248,
        16843249,
        2130968965,
        2130969667,
        2130969668,
    };

    public static final int[] attrIdsSet32 = new int[] {
        16843016,
        2130968749,
        2130968750,
        2130968751,
    };

    public static final int[] attrIdsSet33 = new int[] {
        16842804,
        16842901,
        16842904,
        16842923,
        16843039,
        16843087,
        16843237,
        2130968756,
        2130968757,
        2130968761,
        2130968762,
        2130968765,
        2130968766,
        2130968767,
        2130968769,
        2130968770,
        2130968771,
        2130968772,
        2130968773,
        2130968774,
        2130968775,
        2130968780,
        2130968781,
        2130968782,
        2130968784,
        2130968794,
        2130968795,
        2130968796,
        2130968797,
        2130968798,
        2130968799,
        2130968800,
        2130969024,
        2130969137,
        2130969151,
        2130969156,
        2130969524,
        2130969578,
        2130969586,
        2130969598,
        2130969750,
        2130969760,
    };

    public static final int[] attrIdsSet34 = new int[] {
        2130968755,
        2130968776,
        2130968777,
        2130968778,
        2130969576,
        2130969611,
        2130969613,
    };

    public static final int[] attrIdsSet35 = new int[] {
        2130969166,
        2130969168,
        2130969169,
    };

    public static final int[] attrIdsSet36 = new int[] {
        2130968790,
        2130968793,
    };

    public static final int[] attrIdsSet37 = new int[] {
        2130968791,
        2130969344,
        2130969577,
    };

    public static final int[] attrIdsSet38 = new int[] {
        2130968805,
        2130968806,
        2130968807,
        2130968907,
        2130969040,
        2130969041,
        2130969042,
        2130969043,
        2130969044,
        2130969045,
        2130969046,
        2130969047,
        2130969055,
        2130969120,
        2130969369,
        2130969562,
        2130969564,
        2130969648,
        2130969809,
        2130969811,
        2130969812,
        2130969819,
        2130969822,
        2130969825,
    };

    public static final int[] attrIdsSet39 = new int[] {
        2130969227,
        2130969228,
    };

    public static final int[] attrIdsSet40 = new int[] {
        2130968680,
        2130968681,
        2130968682,
        2130968683,
        2130968684,
    };

    /**
     * This matches attrIdsSet42 entry for entry, but they are two separate arrays. An edit to one
     * leaves the other unchanged, so keeping them equal takes the same change in both.
     */
    public static final int[] attrIdsSet41 = new int[] {
        2130968818,
        2130968862,
        2130969440,
        2130969595,
        2130969871,
    };

    /**
     * This has the same contents as attrIdsSet41. See the note there.
     */
    public static final int[] attrIdsSet42 = new int[] {
        2130968818,
        2130968862,
        2130969440,
        2130969595,
        2130969871,
    };

    public static final int[] attrIdsSet43 = new int[] {
        16843173,
        16843551,
        16844359,
        2130968624,
        2130969213,
    };

    public static final int[] attrIdsSet44 = new int[] {
        2130968878,
        2130968879,
        2130968880,
        2130968881,
        2130968882,
        2130968883,
        2130968884,
    };

    /**
     * 2130968735 is at index 2 here, at index 5 in attrIdsSet96 and at index 0 in attrIdsSet99.
     */
    public static final int[] attrIdsSet45 = new int[] {
        16843015,
        2130968725,
        2130968735,
        2130968736,
    };

    /**
     * The first thirteen ids match the first thirteen of attrIdsSet49, so indices 0 to 12 agree
     * between the two. After that, attrIdsSet49 inserts 16843189 and 16843190 and later
     * 2130968956, so the same id sits higher there. For example, 2130968982 is at index 33 here
     * but at index 36 in attrIdsSet49. The last id here, 2130969872, does not appear in
     * attrIdsSet49.
     */
    public static final int[] attrIdsSet46 = new int[] {
        16842948,
        16842960,
        16842972,
        16842996,
        16842997,
        16842999,
        16843000,
        16843001,
        16843002,
        16843039,
        16843040,
        16843071,
        16843072,
        16843551,
        16843552,
        16843553,
        16843554,
        16843555,
        16843556,
        16843557,
        16843558,
        16843559,
        16843560,
        16843701,
        16843702,
        16843770,
        16843840,
        2130968629,
        2130968685,
        2130968686,
        2130968687,
        2130968747,
        2130968890,
        2130968982,
        2130969089,
        2130969090,
        2130969091,
        2130969092,
        2130969093,
        2130969094,
        2130969095,
        2130969096,
        2130969097,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969103,
        2130969104,
        2130969105,
        2130969106,
        2130969107,
        2130969229,
        2130969230,
        2130969231,
        2130969232,
        2130969233,
        2130969234,
        2130969235,
        2130969236,
        2130969237,
        2130969238,
        2130969239,
        2130969240,
        2130969241,
        2130969242,
        2130969243,
        2130969244,
        2130969245,
        2130969246,
        2130969247,
        2130969248,
        2130969249,
        2130969250,
        2130969251,
        2130969252,
        2130969253,
        2130969254,
        2130969255,
        2130969256,
        2130969257,
        2130969258,
        2130969259,
        2130969260,
        2130969261,
        2130969262,
        2130969263,
        2130969264,
        2130969265,
        2130969266,
        2130969267,
        2130969268,
        2130969269,
        2130969270,
        2130969272,
        2130969273,
        2130969274,
        2130969275,
        2130969276,
        2130969277,
        2130969278,
        2130969279,
        2130969422,
        2130969423,
        2130969471,
        2130969479,
        2130969853,
        2130969855,
        2130969872,
    };

    /**
     * Index 0 holds 16842948, as it does in attrIdsSet46, attrIdsSet49, attrIdsSet81 and
     * attrIdsSet171. Past index 0 the entries differ from attrIdsSet46, so indices here cannot be
     * reused against that array.
     */
    public static final int[] attrIdsSet47 = new int[] {
        16842948,
        16842965,
        16842966,
        16842967,
        16842968,
        16842969,
        16842972,
        16843039,
        16843040,
        16843071,
        16843072,
        16843699,
        16843700,
        16843840,
        2130968685,
        2130968686,
        2130968687,
        2130968747,
        2130968887,
        2130968890,
        2130969089,
        2130969090,
        2130969091,
        2130969092,
        2130969093,
        2130969094,
        2130969095,
        2130969096,
        2130969097,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969103,
        2130969104,
        2130969105,
        2130969106,
        2130969107,
        2130969221,
        2130969229,
        2130969230,
        2130969231,
        2130969232,
        2130969233,
        2130969234,
        2130969235,
        2130969236,
        2130969237,
        2130969238,
        2130969239,
        2130969240,
        2130969241,
        2130969242,
        2130969243,
        2130969244,
        2130969245,
        2130969246,
        2130969247,
        2130969248,
        2130969249,
        2130969250,
        2130969251,
        2130969252,
        2130969253,
        2130969254,
        2130969255,
        2130969256,
        2130969257,
        2130969258,
        2130969259,
        2130969260,
        2130969261,
        2130969262,
        2130969263,
        2130969264,
        2130969265,
        2130969266,
        2130969267,
        2130969268,
        2130969269,
        2130969270,
        2130969272,
        2130969273,
        2130969274,
        2130969275,
        2130969276,
        2130969277,
        2130969278,
        2130969279,
        2130969282,
    };

    public static final int[] attrIdsSet48 = new int[] {
        2130968892,
        2130969483,
    };

    /**
     * Compared with attrIdsSet46, this has two extra ids at indices 13 and 14 and one at index 35,
     * and it lacks 2130969872. See the note on attrIdsSet46 for how far each id shifts.
     */
    public static final int[] attrIdsSet49 = new int[] {
        16842948,
        16842960,
        16842972,
        16842996,
        16842997,
        16842999,
        16843000,
        16843001,
        16843002,
        16843039,
        16843040,
        16843071,
        16843072,
        16843189,
        16843190,
        16843551,
        16843552,
        16843553,
        16843554,
        16843555,
        16843556,
        16843557,
        16843558,
        16843559,
        16843560,
        16843701,
        16843702,
        16843770,
        16843840,
        2130968629,
        2130968685,
        2130968686,
        2130968687,
        2130968747,
        2130968890,
        2130968956,
        2130968982,
        2130969089,
        2130969090,
        2130969091,
        2130969092,
        2130969093,
        2130969094,
        2130969095,
        2130969096,
        2130969097,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969103,
        2130969104,
        2130969105,
        2130969106,
        2130969107,
        2130969229,
        2130969230,
        2130969231,
        2130969232,
        2130969233,
        2130969234,
        2130969235,
        2130969236,
        2130969237,
        2130969238,
        2130969239,
        2130969240,
        2130969241,
        2130969242,
        2130969243,
        2130969244,
        2130969245,
        2130969246,
        2130969247,
        2130969248,
        2130969249,
        2130969250,
        2130969251,
        2130969252,
        2130969253,
        2130969254,
        2130969255,
        2130969256,
        2130969257,
        2130969258,
        2130969259,
        2130969260,
        2130969261,
        2130969262,
        2130969263,
        2130969264,
        2130969265,
        2130969266,
        2130969267,
        2130969268,
        2130969269,
        2130969270,
        2130969272,
        2130969273,
        2130969274,
        2130969275,
        2130969276,
        2130969277,
        2130969278,
        2130969279,
        2130969422,
        2130969423,
        2130969471,
        2130969479,
        2130969853,
        2130969855,
    };

    public static final int[] attrIdsSet50 = new int[] {
        2130969212,
        2130969646,
    };

    public static final int[] attrIdsSet51 = new int[] {
        16842931,
        2130969224,
        2130969225,
        2130969226,
        2130969271,
        2130969280,
        2130969281,
    };

    public static final int[] attrIdsSet52 = new int[] {
        2130968640,
        2130968934,
        2130968935,
        2130968936,
        2130968937,
        2130968938,
        2130968939,
        2130968941,
        2130968942,
    };

    public static final int[] attrIdsSet53 = new int[] {
        16843250,
        16843251,
        16843252,
        16843253,
        16843254,
        16843255,
        2130968958,
        2130968959,
        2130968960,
        2130968964,
        2130969436,
        2130969488,
    };

    public static final int[] attrIdsSet54 = new int[] {
        2130968637,
        2130969489,
        2130969761,
    };

    public static final int[] attrIdsSet55 = new int[] {
        2130968789,
        2130968808,
        2130968978,
        2130968979,
        2130968980,
        2130968981,
        2130968997,
        2130969071,
        2130969072,
        2130969073,
        2130969373,
        2130969520,
        2130969521,
        2130969522,
        2130969615,
        2130969620,
        2130969851,
        2130969866,
    };

    public static final int[] attrIdsSet56 = new int[] {
        2130968638,
        2130968639,
        2130968679,
        2130968814,
        2130968987,
        2130969125,
        2130969622,
        2130969781,
    };

    /**
     * This holds a single id that also appears at index 12 in attrIdsSet1, index 3 in attrIdsSet11
     * and index 2 in attrIdsSet24. The same id is read at a different index depending on which
     * array was used.
     */
    public static final int[] attrIdsSet57 = new int[] {
        2130969006,
    };

    /**
     * This holds a single id that is the last entry, at index 4, of attrIdsSet86.
     */
    public static final int[] attrIdsSet58 = new int[] {
        2130969865,
    };

    public static final int[] attrIdsSet59 = new int[] {
        2130968804,
        2130969006,
        2130969048,
        2130969049,
        2130969137,
        2130969598,
        2130969603,
    };

    /**
     * This extends attrIdsSet62 by one id. Index 0 matches between the two arrays, and index 1
     * exists only here.
     */
    public static final int[] attrIdsSet60 = new int[] {
        2130968688,
        2130968689,
    };

    public static final int[] attrIdsSet61 = new int[] {
        16842766,
        2130968660,
        2130968661,
        2130968700,
        2130969006,
        2130969024,
        2130969063,
        2130969064,
        2130969137,
        2130969149,
        2130969368,
        2130969503,
        2130969524,
        2130969578,
        2130969586,
        2130969598,
        2130969862,
    };

    /**
     * This is a one-element prefix of attrIdsSet60, so 2130968688 is at index 0 in both.
     */
    public static final int[] attrIdsSet62 = new int[] {
        2130968688,
    };

    public static final int[] attrIdsSet63 = new int[] {
        2130969200,
        2130969291,
    };

    public static final int[] attrIdsSet64 = new int[] {
        2130969110,
        2130969111,
        2130969112,
        2130969113,
        2130969114,
        2130969115,
        2130969116,
    };

    public static final int[] attrIdsSet65 = new int[] {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130969108,
        2130969117,
        2130969118,
        2130969119,
        2130969860,
    };

    public static final int[] attrIdsSet66 = new int[] {
        16843017,
        16843264,
        2130969122,
    };

    /**
     * attrIdsSet68 is this array without its middle entry. So 16842961 is at index 2 here but at
     * index 1 there.
     */
    public static final int[] attrIdsSet67 = new int[] {
        16842755,
        16842960,
        16842961,
    };

    /**
     * 16842755 stays at index 0 as in attrIdsSet67, but 16842961 moves down to index 1.
     */
    public static final int[] attrIdsSet68 = new int[] {
        16842755,
        16842961,
    };

    public static final int[] attrIdsSet69 = new int[] {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051,
    };

    public static final int[] attrIdsSet70 = new int[] {
        16843173,
        16844052,
    };

    public static final int[] attrIdsSet71 = new int[] {
        2130968626,
        2130968719,
        2130968908,
        2130968929,
        2130969453,
        2130969525,
        2130969526,
        2130969560,
        2130969874,
    };

    public static final int[] attrIdsSet72 = new int[] {
        2130969313,
        2130969314,
        2130969315,
        2130969455,
        2130969457,
        2130969458,
        2130969460,
        2130969462,
    };

    /**
     * attrIdsSet166 is this array's entries from index 1 to index 11. Each id there is one index
     * lower than here: for example, 16843770 is at index 10 here and at index 9 there.
     */
    public static final int[] attrIdsSet73 = new int[] {
        16843551,
        16843552,
        16843553,
        16843554,
        16843555,
        16843556,
        16843557,
        16843558,
        16843559,
        16843560,
        16843770,
        16843840,
        2130968933,
        2130969124,
        2130969422,
        2130969424,
        2130969853,
        2130969855,
    };

    /**
     * The first sixteen entries, indices 0 to 15, match attrIdsSet79. After that the arrays
     * differ: 2130969876 is at index 16 here but at index 17 there, because attrIdsSet79 has
     * 2130969875 first. The last id here, 2130969879, is not in attrIdsSet79.
     */
    public static final int[] attrIdsSet74 = new int[] {
        16843551,
        16843554,
        16843555,
        16843556,
        16843557,
        16843558,
        16843559,
        16843560,
        16843770,
        16843840,
        2130968933,
        2130969124,
        2130969422,
        2130969424,
        2130969853,
        2130969855,
        2130969876,
        2130969877,
        2130969878,
        2130969879,
    };

    /**
     * This is empty. No index is valid against it or against a read that uses it.
     */
    public static final int[] attrIdsSet75 = new int[] {};

    /**
     * This is empty. No index is valid against it or against a read that uses it.
     */
    public static final int[] attrIdsSet76 = new int[] {};

    /**
     * This is empty. No index is valid against it or against a read that uses it.
     */
    public static final int[] attrIdsSet77 = new int[] {};

    public static final int[] attrIdsSet78 = new int[] {
        2130968933,
        2130968982,
        2130969124,
        2130969210,
        2130969424,
        2130969471,
        2130969473,
        2130969474,
        2130969475,
        2130969476,
        2130969614,
        2130969853,
    };

    /**
     * Indices 0 to 15 match attrIdsSet74, and indices 16 to 19 hold a different tail. See the note
     * there.
     */
    public static final int[] attrIdsSet79 = new int[] {
        16843551,
        16843554,
        16843555,
        16843556,
        16843557,
        16843558,
        16843559,
        16843560,
        16843770,
        16843840,
        2130968933,
        2130969124,
        2130969422,
        2130969424,
        2130969853,
        2130969855,
        2130969875,
        2130969876,
        2130969877,
        2130969878,
    };

    public static final int[] attrIdsSet80 = new int[] {
        2130969124,
        2130969424,
        2130969425,
        2130969426,
        2130969444,
        2130969446,
        2130969447,
        2130969857,
        2130969858,
        2130969859,
    };

    /**
     * 16842948 is at index 0, the same as in attrIdsSet46, attrIdsSet47, attrIdsSet49 and
     * attrIdsSet171. The entries after index 0 do not line up with those arrays.
     */
    public static final int[] attrIdsSet81 = new int[] {
        16842948,
        16842996,
        16842997,
        16842999,
        16843000,
        16843001,
        16843002,
        16843701,
        16843702,
        2130968685,
        2130968686,
        2130968687,
        2130968747,
        2130968890,
        2130969229,
        2130969230,
        2130969231,
        2130969232,
        2130969233,
        2130969234,
        2130969235,
        2130969236,
        2130969237,
        2130969238,
        2130969239,
        2130969240,
        2130969241,
        2130969242,
        2130969243,
        2130969244,
        2130969245,
        2130969246,
        2130969247,
        2130969248,
        2130969249,
        2130969250,
        2130969251,
        2130969252,
        2130969253,
        2130969254,
        2130969255,
        2130969256,
        2130969257,
        2130969258,
        2130969259,
        2130969261,
        2130969262,
        2130969263,
        2130969264,
        2130969265,
        2130969266,
        2130969267,
        2130969268,
        2130969269,
        2130969270,
        2130969272,
        2130969273,
        2130969274,
        2130969275,
        2130969276,
        2130969277,
        2130969278,
        2130969279,
        2130969367,
        2130969372,
        2130969379,
        2130969383,
    };

    public static final int[] attrIdsSet82 = new int[] {
        16842927,
        16842948,
        16843046,
        16843047,
        16843048,
        2130968967,
        2130968972,
        2130969374,
        2130969596,
    };

    public static final int[] attrIdsSet83 = new int[] {
        16842931,
        16842996,
        16842997,
        16843137,
    };

    public static final int[] attrIdsSet84 = new int[] {
        2130969163,
        2130969167,
        2130969847,
    };

    public static final int[] attrIdsSet85 = new int[] {
        16843436,
        16843437,
    };

    /**
     * The first four ids are exactly attrIdsSet115, so indices 0 to 3 agree between the two. Index
     * 4 exists only here and holds the single id of attrIdsSet58.
     */
    public static final int[] attrIdsSet86 = new int[] {
        16842930,
        16843256,
        2130969025,
        2130969026,
        2130969865,
    };

    public static final int[] attrIdsSet87 = new int[] {
        2130968785,
        2130969160,
        2130969161,
    };

    public static final int[] attrIdsSet88 = new int[] {
        2130968653,
        2130968654,
        2130968655,
        2130968656,
        2130968660,
    };

    public static final int[] attrIdsSet89 = new int[] {
        2130969316,
        2130969317,
        2130969318,
        2130969319,
        2130969320,
        2130969321,
    };

    public static final int[] attrIdsSet90 = new int[] {
        16843296,
        16843916,
        2130968995,
        2130969606,
        2130969607,
        2130969608,
        2130969609,
    };

    public static final int[] attrIdsSet91 = new int[] {
        16842964,
        16843191,
        16843192,
        16843193,
        16843194,
        16843237,
        2130968660,
        2130968661,
        2130968917,
        2130969006,
        2130969150,
        2130969152,
        2130969153,
        2130969154,
        2130969157,
        2130969158,
        2130969524,
        2130969578,
        2130969586,
        2130969649,
        2130969650,
        2130969824,
    };

    public static final int[] attrIdsSet92 = new int[] {
        16842766,
        2130968754,
        2130969576,
        2130969613,
    };

    public static final int[] attrIdsSet93 = new int[] {
        16843277,
        2130968660,
        2130968943,
        2130968944,
        2130968945,
        2130968946,
        2130969439,
        2130969510,
        2130969891,
        2130969892,
        2130969893,
    };

    public static final int[] attrIdsSet94 = new int[] {
        16843191,
        16843192,
        16843193,
        16843194,
        2130969181,
        2130969193,
        2130969194,
        2130969201,
        2130969202,
        2130969207,
    };

    public static final int[] attrIdsSet95 = new int[] {
        16843237,
        2130968740,
        2130968756,
        2130968758,
        2130968759,
        2130968760,
        2130968761,
        2130969524,
        2130969578,
        2130969586,
        2130969640,
        2130969649,
        2130969650,
    };

    public static final int[] attrIdsSet96 = new int[] {
        16843015,
        2130968725,
        2130968727,
        2130968729,
        2130968730,
        2130968735,
        2130968746,
        2130968763,
        2130969027,
        2130969034,
        2130969864,
    };

    public static final int[] attrIdsSet97 = new int[] {
        2130969641,
        2130969642,
    };

    public static final int[] attrIdsSet98 = new int[] {
        2130968968,
        2130968970,
        2130968971,
        2130968973,
        2130969219,
    };

    /**
     * Both ids also appear in attrIdsSet96, at indices 5 and 10. 2130969864 on its own is
     * attrIdsSet153.
     */
    public static final int[] attrIdsSet99 = new int[] {
        2130968735,
        2130969864,
    };

    /**
     * This pair appears, in this order, in many other arrays here, each time at different indices.
     * Only in this array are they at indices 0 and 1.
     */
    public static final int[] attrIdsSet100 = new int[] {
        2130969578,
        2130969586,
    };

    public static final int[] attrIdsSet101 = new int[] {
        2130969785,
        2130969786,
        2130969787,
        2130969788,
        2130969842,
        2130969843,
        2130969844,
    };

    /**
     * This differs from attrIdsSet103 only at index 0. Indices 1 and 2 hold the same two ids in
     * both arrays.
     */
    public static final int[] attrIdsSet102 = new int[] {
        16843958,
        16844159,
        2130969290,
    };

    /**
     * Only the first id differs from attrIdsSet102, so indices 1 and 2 read the same ids from
     * either array.
     */
    public static final int[] attrIdsSet103 = new int[] {
        16842804,
        16844159,
        2130969290,
    };

    public static final int[] attrIdsSet104 = new int[] {
        2130968660,
        2130968792,
        2130969211,
    };

    public static final int[] attrIdsSet105 = new int[] {
        2130969309,
        2130969311,
        2130969432,
        2130969658,
        2130969810,
    };

    public static final int[] attrIdsSet106 = new int[] {
        16842766,
        16842960,
        16843156,
        16843230,
        16843231,
        16843232,
    };

    public static final int[] attrIdsSet107 = new int[] {
        16842754,
        16842766,
        16842960,
        16843014,
        16843156,
        16843230,
        16843231,
        16843233,
        16843234,
        16843235,
        16843236,
        16843237,
        16843375,
        2130968589,
        2130968609,
        2130968611,
        2130968625,
        2130968893,
        2130969157,
        2130969158,
        2130969442,
        2130969593,
        2130969832,
    };

    public static final int[] attrIdsSet108 = new int[] {
        16842926,
        16843052,
        16843053,
        16843054,
        16843055,
        16843056,
        16843057,
        2130969502,
        2130969651,
    };

    public static final int[] attrIdsSet109 = new int[] {
        2130969384,
        2130969385,
        2130969386,
        2130969387,
        2130969388,
        2130969389,
    };

    public static final int[] attrIdsSet110 = new int[] {
        2130968629,
        2130968982,
        2130969421,
        2130969423,
        2130969471,
        2130969853,
    };

    public static final int[] attrIdsSet111 = new int[] {
        2130969445,
        2130969448,
    };

    public static final int[] attrIdsSet112 = new int[] {
        2130968635,
        2130968930,
        2130969221,
        2130969390,
        2130969422,
        2130969599,
    };

    public static final int[] attrIdsSet113 = new int[] {
        2130968947,
        2130969222,
    };

    public static final int[] attrIdsSet114 = new int[] {
        2130969707,
        2130969708,
        2130969709,
    };

    /**
     * This is attrIdsSet86 without its last entry. Reads at indices 0 to 3 match between the two,
     * and index 4 is out of range here.
     */
    public static final int[] attrIdsSet115 = new int[] {
        16842930,
        16843256,
        2130969025,
        2130969026,
    };

    public static final int[] attrIdsSet116 = new int[] {
        16843093,
        16843097,
        16843173,
        2130969312,
        2130969578,
    };

    public static final int[] attrIdsSet117 = new int[] {
        2130968612,
        2130968660,
        2130969006,
        2130969179,
        2130969180,
        2130969185,
        2130969186,
        2130969190,
        2130969191,
        2130969192,
        2130969204,
        2130969205,
        2130969206,
        2130969207,
        2130969216,
        2130969375,
    };

    public static final int[] attrIdsSet118 = new int[] {
        2130969130,
        2130969188,
        2130969377,
        2130969455,
        2130969460,
        2130969462,
        2130969578,
        2130969586,
    };

    public static final int[] attrIdsSet119 = new int[] {
        16842931,
        16842964,
        16842973,
        16843039,
        2130968703,
        2130968970,
        2130968971,
        2130968993,
        2130969006,
        2130969130,
        2130969180,
        2130969182,
        2130969184,
        2130969185,
        2130969186,
        2130969187,
        2130969192,
        2130969193,
        2130969194,
        2130969195,
        2130969196,
        2130969197,
        2130969198,
        2130969199,
        2130969203,
        2130969205,
        2130969207,
        2130969208,
        2130969375,
        2130969578,
        2130969586,
        2130969652,
        2130969653,
        2130969654,
        2130969655,
        2130969833,
    };

    public static final int[] attrIdsSet120 = new int[] {
        2130968788,
        2130969706,
    };

    public static final int[] attrIdsSet121 = new int[] {
        2130968975,
        2130968976,
        2130968977,
        2130969289,
        2130969363,
        2130969371,
        2130969428,
        2130969437,
        2130969449,
        2130969834,
        2130969835,
        2130969836,
    };

    public static final int[] attrIdsSet122 = new int[] {
        16843126,
        16843465,
        2130969452,
    };

    public static final int[] attrIdsSet123 = new int[] {
        2130969636,
    };

    public static final int[] attrIdsSet124 = new int[] {
        16842754,
        16842765,
        16842766,
        16842994,
        16843233,
        16843238,
        16843240,
        16843241,
        16843242,
        16843243,
        16843244,
        16843245,
        16843246,
        16843491,
        16844124,
        16844129,
        2130968620,
        2130968622,
        2130968952,
        2130968955,
        2130969011,
        2130969013,
        2130969123,
        2130969150,
        2130969155,
        2130969178,
        2130969209,
        2130969220,
        2130969450,
        2130969478,
        2130969573,
        2130969590,
        2130969612,
        2130969666,
        2130969809,
        2130969880,
    };

    /**
     * This matches attrIdsSet126 entry for entry, but it is a separate array object, so a change
     * to one must be repeated in the other to keep them equal.
     */
    public static final int[] attrIdsSet125 = new int[] {
        16842994,
        16843049,
        16843050,
        2130968621,
    };

    /**
     * This has the same contents as attrIdsSet125. The two fields do not share storage.
     */
    public static final int[] attrIdsSet126 = new int[] {
        16842994,
        16843049,
        16843050,
        2130968621,
    };

    public static final int[] attrIdsSet127 = new int[] {
        16843239,
        2130969172,
        2130969451,
    };

    public static final int[] attrIdsSet128 = new int[] {
        16843039,
        16843040,
        2130969367,
        2130969372,
    };

    public static final int[] attrIdsSet129 = new int[] {
        2130968748,
        2130968961,
        2130968999,
        2130969004,
        2130969490,
        2130969491,
        2130969492,
        2130969493,
        2130969494,
        2130969495,
        2130969496,
        2130969497,
        2130969498,
        2130969571,
        2130969671,
        2130969672,
    };

    public static final int[] attrIdsSet130 = new int[] {
        16842972,
        16843551,
        2130969260,
        2130969422,
        2130969872,
    };

    /**
     * This holds a single id that sits at index 1 in attrIdsSet37.
     */
    public static final int[] attrIdsSet131 = new int[] {
        2130969344,
    };

    public static final int[] attrIdsSet132 = new int[] {
        2130969381,
        2130969867,
    };

    public static final int[] attrIdsSet133 = new int[] {
        2130969454,
        2130969461,
    };

    public static final int[] attrIdsSet134 = new int[] {
        16842948,
        16842987,
        16842993,
        2130969065,
        2130969066,
        2130969067,
        2130969068,
        2130969069,
        2130969223,
        2130969523,
        2130969621,
        2130969627,
    };

    public static final int[] attrIdsSet135 = new int[] {
        2130969173,
    };

    public static final int[] attrIdsSet136 = new int[] {
        2130968695,
    };

    public static final int[] attrIdsSet137 = new int[] {
        16842804,
        16843087,
        16843088,
        2130968660,
        2130968948,
        2130968950,
        2130969006,
        2130969121,
        2130969138,
        2130969432,
        2130969649,
        2130969650,
        2130969808,
    };

    public static final int[] attrIdsSet138 = new int[] {
        16842804,
        16842970,
        16843039,
        16843087,
        16843088,
        16843296,
        16843364,
        2130968627,
        2130968628,
        2130968643,
        2130968650,
        2130968660,
        2130968794,
        2130968885,
        2130968949,
        2130969127,
        2130969130,
        2130969138,
        2130969159,
        2130969220,
        2130969506,
        2130969507,
        2130969565,
        2130969566,
        2130969567,
        2130969656,
        2130969665,
        2130969863,
        2130969873,
    };

    public static final int[] attrIdsSet139 = new int[] {
        16842994,
        16843062,
        2130968615,
        2130969378,
        2130969570,
        2130969600,
        2130969861,
    };

    public static final int[] attrIdsSet140 = new int[] {
        2130968912,
        2130968913,
        2130968914,
        2130968915,
        2130968916,
        2130968918,
        2130968919,
        2130968920,
        2130968921,
        2130968922,
    };

    public static final int[] attrIdsSet141 = new int[] {
        2130968900,
        2130968901,
        2130968902,
        2130968903,
        2130968904,
        2130968905,
        2130968906,
        2130969578,
        2130969586,
        2130969649,
        2130969650,
    };

    public static final int[] attrIdsSet142 = new int[] {
        16843039,
        16843040,
        16843840,
        2130968660,
        2130968690,
        2130968911,
        2130969578,
        2130969586,
    };

    public static final int[] attrIdsSet143 = new int[] {
        2130968732,
        2130968856,
        2130969561,
    };

    public static final int[] attrIdsSet144 = new int[] {
        16842766,
        16842788,
        16843078,
        16843486,
        16843487,
        2130969128,
        2130969129,
        2130969214,
        2130969215,
        2130969382,
        2130969782,
        2130969783,
        2130969784,
        2130969789,
        2130969790,
        2130969791,
        2130969795,
        2130969796,
        2130969797,
        2130969798,
        2130969799,
        2130969803,
        2130969804,
        2130969805,
        2130969838,
        2130969839,
        2130969840,
        2130969845,
        2130969846,
        2130969847,
    };

    public static final int[] attrIdsSet145 = new int[] {
        2130969617,
        2130969618,
        2130969619,
    };

    public static final int[] attrIdsSet146 = new int[] {
        16843039,
        2130968610,
        2130968630,
        2130968657,
        2130968660,
        2130968661,
        2130969006,
        2130969364,
        2130969578,
        2130969586,
    };

    public static final int[] attrIdsSet147 = new int[] {
        16842930,
        16843126,
        16843131,
        16843362,
        2130969486,
    };

    public static final int[] attrIdsSet148 = new int[] {
        16842960,
        2130968891,
    };

    /**
     * This has the same six ids, in the same order, as attrIdsSet8. It is a separate array from
     * that one.
     */
    public static final int[] attrIdsSet149 = new int[] {
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533,
    };

    /**
     * This holds a single id that is the first entry of attrIdsSet10 and the second of
     * attrIdsSet9.
     */
    public static final int[] attrIdsSet150 = new int[] {
        16843161,
    };

    public static final int[] attrIdsSet151 = new int[] {
        2130968951,
    };

    public static final int[] attrIdsSet152 = new int[] {
        16843044,
        16843045,
        16843074,
        2130969601,
        2130969625,
        2130969669,
        2130969670,
        2130969674,
        2130969792,
        2130969793,
        2130969794,
        2130969837,
        2130969849,
        2130969850,
    };

    /**
     * This holds a single id that is the last entry of attrIdsSet96, at index 10, and of
     * attrIdsSet99, at index 1.
     */
    public static final int[] attrIdsSet153 = new int[] {
        2130969864,
    };

    /**
     * This matches attrIdsSet155 entry for entry, but it is a separate array. It holds all of
     * attrIdsSet31 with four more ids placed among them.
     */
    public static final int[] attrIdsSet154 = new int[] {
        16843247,
        16843248,
        16843249,
        16843627,
        16843628,
        2130968965,
        2130969667,
        2130969668,
        2130969675,
        2130969676,
    };

    /**
     * This has the same contents as attrIdsSet154. See the notes there and at attrIdsSet31.
     */
    public static final int[] attrIdsSet155 = new int[] {
        16843247,
        16843248,
        16843249,
        16843627,
        16843628,
        2130968965,
        2130969667,
        2130969668,
        2130969675,
        2130969676,
    };

    public static final int[] attrIdsSet156 = new int[] {
        16842754,
        16842994,
        16843087,
    };

    public static final int[] attrIdsSet157 = new int[] {
        2130969677,
        2130969678,
        2130969679,
        2130969680,
        2130969681,
        2130969682,
        2130969683,
        2130969684,
        2130969685,
        2130969686,
        2130969687,
        2130969688,
        2130969689,
        2130969690,
        2130969691,
        2130969692,
        2130969693,
        2130969694,
        2130969695,
        2130969696,
        2130969697,
        2130969698,
        2130969700,
        2130969701,
        2130969703,
        2130969704,
        2130969705,
    };

    public static final int[] attrIdsSet158 = new int[] {
        16842901,
        16842902,
        16842903,
        16842904,
        16842906,
        16842907,
        16843105,
        16843106,
        16843107,
        16843108,
        16843692,
        16844165,
        2130969109,
        2130969118,
        2130969710,
        2130969759,
    };

    public static final int[] attrIdsSet159 = new int[] {
        2130969754,
    };

    public static final int[] attrIdsSet160 = new int[] {
        16842766,
        16842906,
        16843039,
        16843071,
        16843088,
        16843095,
        16843098,
        2130968708,
        2130968709,
        2130968710,
        2130968711,
        2130968712,
        2130968713,
        2130968714,
        2130968715,
        2130968716,
        2130968717,
        2130968718,
        2130968923,
        2130968924,
        2130968925,
        2130968926,
        2130968927,
        2130968928,
        2130968931,
        2130968932,
        2130969014,
        2130969015,
        2130969016,
        2130969017,
        2130969018,
        2130969019,
        2130969020,
        2130969021,
        2130969028,
        2130969029,
        2130969030,
        2130969031,
        2130969032,
        2130969033,
        2130969035,
        2130969036,
        2130969039,
        2130969132,
        2130969133,
        2130969134,
        2130969135,
        2130969141,
        2130969142,
        2130969143,
        2130969144,
        2130969466,
        2130969467,
        2130969468,
        2130969469,
        2130969470,
        2130969480,
        2130969481,
        2130969482,
        2130969499,
        2130969500,
        2130969501,
        2130969578,
        2130969586,
        2130969629,
        2130969630,
        2130969631,
        2130969632,
        2130969633,
        2130969634,
        2130969635,
        2130969662,
        2130969663,
        2130969664,
    };

    public static final int[] attrIdsSet161 = new int[] {
        2130969527,
        2130969528,
        2130969529,
        2130969530,
        2130969531,
        2130969532,
        2130969533,
        2130969534,
        2130969535,
        2130969536,
        2130969537,
        2130969538,
        2130969539,
        2130969540,
        2130969541,
        2130969542,
        2130969543,
        2130969544,
        2130969545,
        2130969546,
        2130969547,
        2130969548,
        2130969549,
        2130969550,
        2130969551,
        2130969552,
        2130969553,
        2130969554,
        2130969555,
        2130969556,
        2130969557,
        2130969558,
        2130969559,
    };

    public static final int[] attrIdsSet162 = new int[] {
        16842804,
        2130969022,
        2130969023,
    };

    public static final int[] attrIdsSet163 = new int[] {
        16842927,
        16843072,
        2130968726,
        2130968802,
        2130968803,
        2130968894,
        2130968895,
        2130968896,
        2130968897,
        2130968898,
        2130968899,
        2130969308,
        2130969310,
        2130969365,
        2130969375,
        2130969430,
        2130969431,
        2130969486,
        2130969657,
        2130969659,
        2130969660,
        2130969809,
        2130969813,
        2130969814,
        2130969815,
        2130969816,
        2130969817,
        2130969818,
        2130969820,
        2130969821,
    };

    public static final int[] attrIdsSet164 = new int[] {
        2130968753,
        2130969637,
    };

    public static final int[] attrIdsSet165 = new int[] {
        16842804,
        16842904,
        16842965,
        16842998,
        16843071,
        16843072,
        16843087,
        2130968660,
        2130969597,
    };

    /**
     * This is attrIdsSet73 from index 1 to index 11, so each id sits one index lower than it does
     * there.
     */
    public static final int[] attrIdsSet166 = new int[] {
        16843552,
        16843553,
        16843554,
        16843555,
        16843556,
        16843557,
        16843558,
        16843559,
        16843560,
        16843770,
        16843840,
    };

    public static final int[] attrIdsSet167 = new int[] {
        16842960,
        2130968649,
        2130968888,
        2130968889,
        2130969000,
        2130969222,
        2130969419,
        2130969471,
        2130969628,
        2130969852,
        2130969854,
    };

    public static final int[] attrIdsSet168 = new int[] {
        2130968891,
        2130969515,
        2130969516,
        2130969517,
        2130969518,
    };

    public static final int[] attrIdsSet169 = new int[] {
        16842752,
        16842970,
        2130969456,
        2130969459,
        2130969762,
    };

    public static final int[] attrIdsSet170 = new int[] {
        16842964,
        2130968660,
        2130968661,
    };

    /**
     * This holds a single id, which is at index 0 in attrIdsSet46, attrIdsSet47, attrIdsSet49 and
     * attrIdsSet81 as well.
     */
    public static final int[] attrIdsSet171 = new int[] {
        16842948,
    };

    public static final int[] attrIdsSet172 = new int[] {
        16842960,
        16842994,
        16842995,
    };

}

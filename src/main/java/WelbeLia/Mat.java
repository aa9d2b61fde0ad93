package WelbeLia;

public class Mat{
	public static final String		N 			= ""; 
	//Fixed
	public static final int 			BS			= 10;
	public static final int 			BV			= 1 << BS;
	public static final int 			BVH			= BV / 2;
	public static final int 			BM			= BV - 1;
	/**
	 * Masks the integer part of a positive fixed point value, dropping the BS fraction bits.
	 */
	public static final int 			BF			= 0x7FFFFC00;
	/**
	 * Pi scaled by BV and truncated: 3.14159 * 1024 = 3216.99.
	 */
	public static final int				PI10		= 3216;
	
	//Cosine lookup table (quarter degree steps from 0 to 90)
	private static final short[] cosTab = {    	
        1024, 1024, 1023, 1023, 1023, 1023, 1023, 1023, 1023, 1023, 1023, 1023, 1022,
        1022, 1022, 1022, 1021, 1021, 1021, 1020, 1020, 1020, 1019, 1019, 1018, 1018, 1017, 1017, 1016, 1016, 1015,
        1015, 1014, 1013, 1013, 1012, 1012, 1011, 1010, 1009, 1009, 1008, 1007, 1006, 1005, 1005, 1004, 1003, 1002,
        1001, 1000, 999, 998, 997, 996, 995, 994, 993, 992, 991, 990, 988, 987, 986, 985, 984, 982, 981, 980, 979,
        977, 976, 974, 973, 972, 970, 969, 967, 966, 964, 963, 961, 960, 958, 957, 955, 953, 952, 950, 949, 947,
        945, 943, 942, 940, 938, 936, 934, 933, 931, 929, 927, 925, 923, 921, 919, 917, 915, 913, 911, 909, 907,
        905, 903, 901, 899, 897, 894, 892, 890, 888, 886, 883, 881, 879, 876, 874, 872, 869, 867, 865, 862, 860,
        857, 855, 852, 850, 847, 845, 842, 840, 837, 835, 832, 830, 827, 824, 822, 819, 816, 813, 811, 808, 805,
        802, 800, 797, 794, 791, 788, 786, 783, 780, 777, 774, 771, 768, 765, 762, 759, 756, 753, 750, 747, 744,
        741, 738, 735, 731, 728, 725, 722, 719, 716, 712, 709, 706, 703, 699, 696, 693, 690, 686, 683, 680, 676,
        673, 669, 666, 663, 659, 656, 652, 649, 645, 642, 638, 635, 631, 628, 624, 621, 617, 614, 610, 606, 603,
        599, 596, 592, 588, 585, 581, 577, 574, 570, 566, 562, 559, 555, 551, 547, 543, 540, 536, 532, 528, 524,
        521, 517, 513, 509, 505, 501, 497, 493, 489, 485, 481, 478, 474, 470, 466, 462, 458, 454, 450, 446, 441,
        437, 433, 429, 425, 421, 417, 413, 409, 405, 401, 397, 392, 388, 384, 380, 376, 372, 367, 363, 359, 355,
        351, 346, 342, 338, 334, 330, 325, 321, 317, 313, 308, 304, 300, 295, 291, 287, 283, 278, 274, 270, 265,
        261, 257, 252, 248, 244, 239, 235, 230, 226, 222, 217, 213, 209, 204, 200, 195, 191, 187, 182, 178, 173,
        169, 165, 160, 156, 151, 147, 142, 138, 134, 129, 125, 120, 116, 111, 107, 102, 98, 93, 89, 85, 80, 76, 71,
        67, 62, 58, 53, 49, 44, 40, 35, 31, 26, 22, 17, 13, 8, 4
	};

	/** Returns 10bits fixed point, angle in degrees */
    public static final int cos(int fpAngle){
        if(fpAngle < 0) fpAngle = -fpAngle;
        if(fpAngle >= 360) fpAngle = fpAngle % 360;
        if(fpAngle > 180) fpAngle = 360 - fpAngle;
        // Only whole degrees reach the table here, at index degrees * 4. Exactly 90 degrees falls
        // through to 0.
        if(fpAngle > 90) return -(cosTab[(180 - fpAngle) << 2]);
        else if(fpAngle < 90) return cosTab[fpAngle << 2];
        return 0;
    }

    /** Returns 10bits fixed point, angle in 10bits fixed point degrees */
    public static final int cos10(int fpAngle){
        if(fpAngle < 0) fpAngle = -fpAngle;
        if(fpAngle >= 368640) fpAngle = fpAngle % 368640;
        if(fpAngle > 184320) fpAngle = 368640 - fpAngle;
        // Angles here are degrees scaled by BV, so a full turn is 368640 and >> 8 gives quarter
        // degree steps. For example, 135.0 degrees (138240) reads cosTab[(184320 - 138240) >> 8] =
        // cosTab[180], negated.
        if(fpAngle > 92160) return -(cosTab[(184320 - fpAngle) >> 8]);
        else if(fpAngle < 92160) return cosTab[fpAngle >> 8];
        return 0;
    }

	/** Returns 10bits fixed point, angle in degrees */
    public static final int sin(int fpAngle){
        // Shifting by 90 degrees turns cos into sin. Because cos is even, a shift below zero is
        // handled by the sign flip inside cos.
        return cos(fpAngle - 90);
    }

    /** Returns 10bits fixed point, angle in 10bits fixed point degrees */
    public static final int sin10(int fpAngle){
        return cos10(fpAngle - 92160);
    }

    /** Returns the percentage of a value : value*percent/100 */
    public static int percentOf(int value, int percent){
    	// The product must fit in an int, and the result truncates toward zero: percentOf(250, 30)
    	// is 75 and percentOf(199, 1) is 1.
    	return (value * percent) / 100;
    }
	
    /** Returns the absolute value of an int without branches */
    public static int abs(int integer){
    	// mask is 0 for non-negative input and -1 for negative input, which turns the next line
    	// into ~integer + 1. Integer.MIN_VALUE comes back unchanged.
    	int mask = integer >> 31;
    	return (integer ^ mask) - mask;
    }
    
    /** Converts a rad angle to a deg fixed point angle */
    public static int rad2deg10(int angle){
    	// angle is radians scaled by BV, so pi (3216) gives 184320, which is 180 << BS. The
    	// product overflows int once angle exceeds 11650, about 11.4 radians.
    	return (angle * (180<<BS)) / PI10; //180 * 2^BS / PI * 2^BS
    }
    
    /** Calculates the square root of an int */
    public static int sqrtInt(int value, int min, int max){
    	// Binary search over [min, max] that returns the endpoint whose square is nearest value.
    	// For example, sqrtInt(10, 0, 10) returns 3.
    	int newval = min + ((max - min) >> 1);
    	long mulval = (long)newval * newval;

    	if(mulval > value){ //go to the lower half
    		if(min < newval-1) return sqrtInt(value, min, newval); //round off between min and newval
    		return ((Math.abs((long)min * min - value) < Math.abs(mulval - value)) ? min : newval); //Rounds off the correct val
    	}
    	else if(mulval < value){ //go to the upper half
    		if(newval < max-1) return sqrtInt(value, newval, max); //round off between newval and max
        	return ((Math.abs((long)max * max - value) < Math.abs(mulval - value)) ? max : newval); //Rounds off the correct val
    	}
    	return newval; //Exact square root
    }
    
    /** Calculates the square root of a fixed point number (10bits) */
    public static int sqrtFixedInt(int value){
    	// Above 1.0 the root lies between 0 and the value; below 1.0 it lies between the value and
    	// 1.0. For example, 4096 (4.0) gives 2048 (2.0).
    	if (value > BV) return sqrtFixedInt(value, 0, value);
    	else return sqrtFixedInt(value, value, BV);
    }
    
    /** Calculates the square root of a fixed point number (10bits) */
    public static int sqrtFixedInt(int value, int min, int max){
    	// Binary search whose squares are shifted back by BS to stay in fixed point. The long
    	// product avoids overflow before the shift.
    	int newval = min + ((max - min) >> 1);
    	long mulval = ((long)newval * newval) >> BS;
    	
    	if(mulval > value){ //go to the lower half
    		if(min < newval-1) return sqrtFixedInt(value, min, newval); //round off between min and newval
    		return ((Math.abs((((long)min * min) >> BS) - value) < Math.abs(mulval - value)) ? min : newval); //Rounds off the correct val
    	}
    	else if(mulval < value){ //go to the upper half
    		if(newval < max-1) return sqrtFixedInt(value, newval, max); //round off between newval and max
        	return ((Math.abs((((long)max * max) >> BS) - value) < Math.abs(mulval - value)) ? max : newval); //Rounds off the correct val
    	}
    	return newval; //Exact square root
    }
}

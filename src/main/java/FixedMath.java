/**
 * Fixed point with three decimal digits: a value v is stored as v * 1000, so 1.5 is 1500.
 */
public class FixedMath {

	public static final long SCALE = 1000l;
	public static final long PI_SCALED = 3142l;
	
	 /**
	  * Tables step in 10 degrees, with sin and cos scaled by SCALE, so sin 30 is 500 (0.5).
	  */
	 public static final long ANGLE_TABLE[] = {0,10,20,30,40,50,60,70,80,90};
	 public static final long SIN_TABLE[]  = {0,173,342,500,642,766,866,939,984,1000};
	 public static final long COS_TABLE[]  = {1000,984,939,866,766,642,500,342,173,0};
	
	
	//get fixed point representation from long
	public static final long toFixed(long i){
		
		// Only the upper bound is checked before scaling.
		if(i > Long.MAX_VALUE / SCALE)
			throw new RuntimeException("Integer too Large");
		
		return i * SCALE;
	}
	
	//convert fractional and integer representation to fixed
	public static final long fromParts(long i, long fract){
	
		if(i > Long.MAX_VALUE / SCALE)
			throw new RuntimeException("Integer too Large");
		
		if(fract > SCALE - 1)
			throw new RuntimeException("fraction too Large");
		
		return (i * SCALE) + fract;
	}
	
	//get integer part of fixed point representation
	public static final long integerPart(long f){
		return f / SCALE;
	}
	
	//get fraction part of fixed point representation
	public static final long fractionPart(long f){
		return f % SCALE;
	}
	
	//fixed point addition
	public static final long add(long a, long b){
		return a+b;
	}
	
	//fixed point subtraction
	public static final long subtract(long a, long b){
		return a-b;
	}
	
	//fixed point multiplication
	public static final long multiply(long a, long b){
		// Rescales the product once: 1500 * 2000 / 1000 = 3000, i.e. 1.5 * 2 = 3.
		return (a * b)/SCALE;
	}
	
	//fixed point division
	public static final long divide(long a, long b){
		// A zero divisor returns -1 (that is, -0.001) instead of throwing.
		return b == 0 ? -1 : (a * SCALE) / b;
	}
	
	//absolute value
	public static final long abs(long a){
		return (a > 0) ? a : -a;
	}
	
	//lookup angle in degrees and return sin in fixed point representation
	public static final long sin(long a){
		
		// Degrees in 0..360; other angles return 0. Between entries the lower 10-degree step is
		// used, so sin(35) is 500.
		long ret = 0;
				
		if(a < 90 && a > 0)
			ret = lookupTable(a, 0, 1);
		else if(a < 180 && a > 90)
			ret = lookupTable(180 - a, 0, 1);
		else if(a < 270 && a > 180)
			ret = (-1 * lookupTable(270 - a, 0, 2));
		else if(a < 360 && a > 270)
			ret =  (-1 * lookupTable(360 - a, 0, 1));
		else if(a == 0)
			ret = 0;
		else if(a == 90)
			ret = SCALE;
		else if(a == 180)
			ret = 0;
		else if(a == 270)
			ret = -SCALE;
		else if(a == 360)
				ret = 0;
		
		return ret;
		
	}
	
	
	
	
	//lookup angle in degrees and return cos in fixed point representation
	public static final long cos(long a){
	
		// Same range rule as sin: angles outside 0..360 return 0.
		long ret = 0;
			
		if(a < 90 && a > 0)
			ret = lookupTable(a, 0, 2);
		else if(a < 180 && a > 90)
			ret = (-1 * lookupTable(180 - a, 0, 2));
		else if(a < 270 && a > 180)
			ret = (-1 * lookupTable(270 - a, 0, 1));
		else if(a < 360 && a > 270)
			ret =  lookupTable(360 - a, 0, 2);
		else if(a == 0)
			ret = SCALE;
		else if(a == 90)
			ret = 0;
		else if(a == 180)
			ret = -SCALE;
		else if(a == 270)
			ret = 0;
		else if(a == 360)
				ret = SCALE;
		
		return ret;
	}
		
	//lookup angle in degrees and return tan in fixed point representation
	public static final long tan(long a){
		
		// At 90 and 270 the cosine is 0, so divide returns -1 here.
		return divide(sin(a), cos(a));
	}
	
	//used to lookup angle and sin/cos 
	public static final long lookupTable(long num, int input, int output){

		int index = 0;
		long ret = 0;
		
		switch(input){
		
			case 0:
				for(int t = 0; t < ANGLE_TABLE.length; t++)
					if(num >= ANGLE_TABLE[t])
						index = t;
					else 
						break;
				break;
			case 1:
				for(int t = 0; t < SIN_TABLE.length; t++)
					if(num >= SIN_TABLE[t])
						index = t;
					else 
						break;
				break;
			case 2:
				for(int t = 0; t < COS_TABLE.length; t++)
					if(num >= COS_TABLE[t])
						index = t;
					else 
						break;
				break;
				
		}

		switch(output){
			case 0:	ret = ANGLE_TABLE[index]; break;
			case 1: ret = SIN_TABLE[index]; break;
			case 2:	ret = COS_TABLE[index]; break;
		}
		
		return ret;
	}
	
	/**
	 * Degrees with y growing downward: a point up and to the right lies in 0..90.
	 */
	public static final int angleBetween(long x1, long y1, long x2, long y2){
		
		long angle = 0, dy, dx, ratio;
		int index = 0;
		boolean done = false;

		dy = abs(y2-y1);
		dx = abs(x2-x1);
		// When dx is 0, divide gives -1, but those cases are settled below.
		ratio = divide(toFixed(dy), toFixed(dx));
			
		//handle special cases where angle has some degenerate case
		if(dy == 0 && x2 > x1){
			angle = 0;
			done = true;
		}
		else if(dy == 0 && x2 < x1){
			angle = 180;
			done = true;
		}
		else if(dx == 0 && y2 < y1){
			angle = 90;
			done = true;
		}
		else if(dx == 0 && y2 > y1){
			angle = 270;
			done = true;
		}
		else if(dy == 0 && dx == 0){
			angle = 0;
			done = true;
		}
		
		if(!done){
			
			// dx=10, dy=6 gives ratio 600; it passes the tangents 0, 175, 364 and 577, so index is
			// 3 and the angle 30, the lower table step. The last entry, whose cosine is zero, is
			// not tested, so a steeper line gives 80.
			for(int t = 0; t < SIN_TABLE.length - 1; t++)
				if(ratio >= divide(SIN_TABLE[t], COS_TABLE[t]))
					index = t;
				else 
					break;
			
			if(x2 > x1 &&  y2 < y1)
				angle = ANGLE_TABLE[index];
			else if(x2 < x1 && y2 < y1)
				angle = 180-ANGLE_TABLE[index];
			else if(x2 < x1 && y2 > y1)
				angle = 180+ANGLE_TABLE[index];
			else if(x2 > x1 && y2 > y1)
				angle = 360-ANGLE_TABLE[index];
		}
	
		index = 0;
		done = false;
		
		return (int)angle;
	}
	
	//x/y offset for an angle in the first quadrant at the given distance
	public static int[] quadrantOffset(int angle, int distance){
		
		int x = 0, y = 0;
		
		// angle must be 0..90; angle/10 truncates, so 45 uses the 40 entry. y is negated because
		// screen y grows downward.
		x = (int)(FixedMath.COS_TABLE[angle/10] * distance  / FixedMath.SCALE);
		y = (int)(-FixedMath.SIN_TABLE[angle/10] * distance  / FixedMath.SCALE);
		
		return new int[] {x,y};
	}
	
	/**
	 * Mirrors first-quadrant offsets into the other quadrants; angles outside 0..360 give {0, 0}.
	 */
	public static int[] angleOffset(int angle, int distance){
		
		int x = 0, y = 0;
		
		if(angle < 90 && angle > 0){
		
			int offset[] = quadrantOffset(angle, distance);
			
			x = offset[0];
			y = offset[1];
			
		}
		else if(angle < 180 && angle > 90){
	
			int offset[] = quadrantOffset(180-angle,distance);
			
			x = -offset[0];
			y = offset[1];
		}
		else if(angle < 270 && angle > 180){

			int offset[] = quadrantOffset(angle-180,distance);
			
			x = -offset[0];
			y = -offset[1];
		}
		else if(angle < 360 && angle > 270){

			int offset[] = quadrantOffset(360-angle,distance);
			
			x = offset[0];
			y = -offset[1];
			
		}
		else if(angle == 0){
			x = distance;
			y = 0;
		}
		else if(angle == 90){
			x = 0;
			y = -distance;
		}
		else if(angle == 180){
			x = -distance;
			y = 0;
		}
		else if(angle == 270){
			x = 0;
			y = distance;
		}
		else if(angle == 360){
			x = distance;
			y = 0;
		}
		
		return new int[] {x, y};
	}
}

/**
 * Sign-magnitude fixed-point number held in a long: bit 30 is the sign, bits 10 to 29 the integral
 * magnitude and bits 0 to 9 the fraction in 1024ths. Values are built from a long or from a
 * decimal string with up to three fractional digits. multiply combines magnitudes and applies the
 * sign rule separately. toString prints one truncated decimal place.
 */
public class FixedPoint
{
  static final FixedPoint ZERO = FixedPoint.fromLong(0);
  static final FixedPoint ONE = FixedPoint.fromLong(1);
  static final FixedPoint HALF = FixedPoint.fromString("0.500");
  static final FixedPoint ONE_AND_HALF = FixedPoint.fromString("1.500");

  static final FixedPoint NEG_ONE = FixedPoint.fromLong(-1);

  /* bit 30: sign, bits 10-29: integral part, bits 0-9: fractional part */
  public long raw;
  
  public FixedPoint()
  {
    this.raw = 0;
  }

  public FixedPoint(long x)
  { 
    int sign = 0;
    if( x<0 )
    {
      sign = 1;
      x *= -1;
    }

    // Shifting by 10 scales the value to 1024ths. The magnitude must fit in 20 bits to stay clear
    // of the sign bit.
    raw = x<<10;

    // Add our sign.
    raw |= sign<<30;
  }
  
  public FixedPoint(String x)
  {
    int sign = 0;
    int point = 0;
    int i = 0;
    
    String l = "0";
    String r = "0";
    
    char c;

    if(x.charAt(i) == '-')
    {
      sign = 1;
      i++;
    }

    while(i < x.length())
    {
      c = x.charAt(i);

      if(c == '.')
      {
        break;
      }
      else if(c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7'
          || c == '8' || c == '9')
      {

        l = l.equals("0") ? String.valueOf(c) : l + c;
      }
      else
      {
        throw new NumberFormatException();
      }

      i++;
    }
    
    // Get past the decimal point.
    i++;
    
    // At most three fractional digits are read; the loop does not examine anything after them.
    while(i < x.length() && point < 3)
    {
      c = x.charAt(i);
      point++;
      if(c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7'
          || c == '8' || c == '9')
      {
        r = r.equals("0") ? String.valueOf(c) : r + c;
      }
      else
      {
        throw new NumberFormatException();
      }
      i++;
    }
    
    // Right-pad the fraction to three digits.
    while(point < 3)
    {
      // Appends a '0' digit, so the fraction of "1.5" becomes r of "500".
      r += 0;
      point++;
    }

    long lval = Long.parseLong(l);
    // Example: for "1.5", lval is 1 and rval is 500. The fraction becomes (512000 + 500) / 1000 =
    // 512, giving raw 0x600.
    long rval = Long.parseLong(r);

    // Start building our value.
    this.raw = lval<<10;

    // Add the fractional part, thousandths in 1024ths.
    this.raw |= (((rval << 10) + 500) / 1000 & 0x3ff);

    // Add our sign.
    this.raw |= (sign<<30&0x7fffffff);
  }

  public static FixedPoint fromLong(long x)
  {
    return new FixedPoint(x);
  }

  public static FixedPoint fromString(String x)
  {
    return new FixedPoint(x);
  }

  public int toInt()
  {
    return FixedPoint.intPart(this);
  }

  public static int intPart(FixedPoint f)
  {
    int result = 0;
    // Takes the 20-bit magnitude above the fraction, leaving out the sign bit, then negates it for
    // negative values; the fraction is truncated.
    result = (int)(f.raw >> 10)& 0xfffff;

    if(FixedPoint.isNegative(f))
    {
      result *= -1;
    }

    return result;
  }

  public String toString()
  {
    String s = "";
    if(FixedPoint.isNegative(this))
    {
      s = "-";
    }

    s += String.valueOf((raw >> 10)& 0xfffff) + ".";
    // The fraction in thousandths.
    long f = ((raw & 0x3ff) * 1000 + 512) >> 10;
    
    if(f < 10)
    {
      s += "00"+String.valueOf(f);
    }
    else if(f < 100)
    {
      s += "0"+String.valueOf(f);
    }
    else
    {
      s += String.valueOf(f);
    }
    // Drops the last two of the three fraction digits. A raw fraction of 0x200 (f of 500) prints
    // as "0.5", and 0.75 prints as "0.7".
    return s.substring(0, s.length()-2);
  }

  public static FixedPoint multiply(FixedPoint a, FixedPoint b)
  {
    // Masking off the sign lets the magnitudes multiply directly. Their product carries 20
    // fraction bits, and the shift by 10 returns it to 1024ths. Example: 1.5 times 1.5 is 1536
    // times 1536 = 2359296, shifted to 2304, which is 2.25.
    long leadA = a.raw & 0x3fffffff;
    long leadB = b.raw & 0x3fffffff;

    long sum = leadA*leadB;
    sum = sum >> 10;
    sum = sum & 0x3fffffff;

    boolean sa = FixedPoint.isNegative(a);
    boolean sb = FixedPoint.isNegative(b);
    if( (sa && !sb) || (!sa && sb) )
    {
      // A zero product stays unsigned, so no negative zero results.
      if(sum != 0)
      {
        sum |= 0x40000000;
      }
    }
    
    FixedPoint c = new FixedPoint();
    c.raw = sum;

    return c;
  }

  public static boolean isNegative(FixedPoint f)
  {
    return ((f.raw >> 30)& 1) == 1;
  }
}

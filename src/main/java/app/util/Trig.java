/*
 * Inverse trigonometry on doubles: acos comes from asin, asin from atan, and atan folds its
 * argument into a small range before a rational polynomial evaluates it.
 */
package app.util;

public class Trig
{

    public Trig()
    {
    }

    public static double acos(double d1)
    {
        // Outside [-1, 1] the result is NaN; otherwise it is pi/2 minus asin.
        return (1.0D < d1 || d1 < -1D) ? Double.NaN : 1.5707963267948966D - asin(d1);
    }

    public static double asin(double d1)
    {
        boolean flag = false;
        if(d1 < 0.0D)
        {
            flag = true;
            d1 = -d1;
        }
        if(d1 > 1.0D)
            return Double.NaN;
        double d2 = Math.sqrt(1.0D - d1 * d1);
        // Above 0.7 the complementary form avoids dividing by the small root; at 1 it gives pi/2.
        double d4 = (0.69999999999999996D >= d1) ? atan(d1 / d2) : 1.5707963267948966D - atan(d2 / d1);
        return flag ? -d4 : d4;
    }

    public static double atan(double d1)
    {
        return (d1 <= 0.0D) ? -atanReduce(-d1) : atanReduce(d1);
    }

    private static double atanReduce(double d1)
    {
        // Keeps atanPoly's argument within about ±0.414: 1/x above the upper bound, and
        // (x-1)/(x+1) shifted by pi/4 between the bounds.
        if(d1 < (0.41421356237309505D))
            return atanPoly(d1);
        if(d1 > (2.4142135623730949D))
            return 1.5707963267948966D - atanPoly(1.0D / d1);
        else
            return atanPoly((d1 - 1.0D) / (d1 + 1.0D)) + 0.78539816339744828D;
    }

    private static double atanPoly(double d1)
    {
        double d2 = d1 * d1;
        double d4 = (((16.153641298223021D * d2 + 268.42548195503974D) * d2 + 1153.0293515404851D) * d2 + 1780.4063164331971D) * d2 + 896.78597403663869D;
        double d5 = (((d2 + 58.95697050844462D) * d2 + 536.26537403121532D) * d2 + 1666.7838148816338D) * d2 + 2079.3349744454099D;
        d5 = d5 * d2 + 896.78597403663869D;
        return d4 / d5 * d1;
    }
}

package c.a.a.a.c;

/**
 * The readings of one sample window: a ring of values, how many are held (f) and where the next
 * one is written (g). Zeroing f and g empties the window.
 */
public class h {

    public final double[] a;
    public int f = 0;
    public int g = 0;

    public h(int size) {

        a = new double[size];
    }
}

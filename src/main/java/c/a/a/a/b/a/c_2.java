package c.a.a.a.b.a;

import c.a.a.a.c.h;

/**
 * A sample window: keeps the latest readings, up to its size, and gives their mean. Every method
 * locks on the window's own readings, c_4.
 */
public class c_2 {

    public final h c_4;

    public c_2() {

        this(5);
    }

    public c_2(int size) {

        c_4 = new h(size);
    }

    /** Adds a reading. Once the window is full, the oldest one drops out. */
    public void b(double value) {

        synchronized (c_4) {

            c_4.a[c_4.g] = value;
            c_4.g = (c_4.g + 1) % c_4.a.length;
            if (c_4.f < c_4.a.length) c_4.f++;
        }
    }

    /** The i-th reading held, oldest first. */
    public double d(int i) {

        synchronized (c_4) {

            int oldest = c_4.g - c_4.f + c_4.a.length;
            return c_4.a[(oldest + i) % c_4.a.length];
        }
    }

    /** The mean of the readings held, NaN when there are none. */
    public double e() {

        synchronized (c_4) {

            double sum = 0;
            for (int i = 0; i < c_4.f; i++) sum += c_4.a[i];
            return sum / c_4.f;
        }
    }

    public long f() {

        synchronized (c_4) {

            return c_4.f;
        }
    }
}

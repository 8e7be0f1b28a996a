// Stand-in for the host platform's source of rows for a row set.
package kd.bos.algo;

public interface Input {
}

// Stand-in for the host platform's vector control.
package kd.bos.form.control;

public class Vector extends Control {
}

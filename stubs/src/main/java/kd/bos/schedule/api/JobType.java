// Stand-in for the host platform's scheduled job kinds.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}

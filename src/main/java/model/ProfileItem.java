package model;

/**
 * A profile in the first-step lists, with its questionnaire line, goal and answer.
 */
public class ProfileItem {
    public int profileId;
    public String photoUrl;
    public int age;
    public String username;
    public int online;
    public String anketa;
    public String goal;
    public int inList;
    public int answer;
}

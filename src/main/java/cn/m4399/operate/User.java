/*
 * Carries one account's data: uid, name, nick and state are final and fixed at construction, while
 * the status fields are set by the full constructor and read through getters.
 */
package cn.m4399.operate;

import java.io.Serializable;

public final class User implements Serializable {
    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private boolean activated;
    private String phone;
    private int vipState;
    private boolean idCheckedReal;
    private int idCardState;
    private boolean idCardEditable;

    /**
     * Empty account: the four identity strings are empty, phone stays null, the flags are false
     * and the numbers 0.
     */
    public User() {
        uid = "";
        name = "";
        nick = "";
        state = "";
    }

    /**
     * Arguments are copied as given, so null strings stay null.
     */
    public User(String uid, String userName, String nickName, String state,
                boolean activated, String phone, int vipState,
                boolean isCheckedReal, int idCardState, boolean idCardEditable) {
        this.uid = uid;
        this.name = userName;
        this.nick = nickName;
        this.state = state;
        this.activated = activated;
        this.phone = phone;
        this.idCheckedReal = isCheckedReal;
        this.vipState = vipState;
        this.idCardState = idCardState;
        this.idCardEditable = idCardEditable;
    }

    public int getIdCardState() {
        return idCardState;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getPhone() {
        return phone;
    }

    public String getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public int getVipState() {
        return vipState;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isIdCardEditable() {
        return idCardEditable;
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    @Override
    public String toString() {
        // Prints only uid, name, nick and state, leaving out phone and the status flags.
        return "User: [" + getUid() + "," + name + ", "
                + nick + ", " + state + "]";
    }
}

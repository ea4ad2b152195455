/*
 * Carries a list of UserEntity objects with an int total. The total is stored separately, so it
 * need not equal the list size.
 */
package userprofile;

import com.zendatec.sweetalk.entities.UserEntity;

import java.util.ArrayList;

public class UserListPage {
    public ArrayList<UserEntity> users;
    public int total;

    public UserListPage(int total, ArrayList<UserEntity> users) {
        this.users = users;
        this.total = total;
    }
}

/*
 * An immutable pairing of a permission name with its grant result.
 */
package ru.vellanix.core.util.permission;

import lombok.Data;

@Data
public class Permission {

    private final String name;
    private final boolean isGranted;

}

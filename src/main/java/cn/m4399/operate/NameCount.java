/*
 * Plain mutable pair of a name and its integer count.
 */
package cn.m4399.operate;

class NameCount {
    String name;
    int count;

    NameCount(String name, int count) {
        this.name = name;
        this.count = count;
    }
}

/*
 * Checks the query text SqlQueryBuilder builds: WHERE parts joined with AND, only the first ORDER
 * BY kept, and an OFFSET dropped when there is no LIMIT.
 */
package com.belrafen.celebrate.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlQueryBuilderTest {

    @Test
    public void joinsWhereClausesAndKeepsFirstOrderAndLimit() {
        SqlQueryBuilder builder = new SqlQueryBuilder(new String[]{"_id", "name"}, "Events");
        builder.addWhere("date > 5");
        // An empty clause is skipped and adds no empty parentheses.
        builder.addWhere("");
        builder.addWhere("catId = 2");
        builder.addOrderBy("date ASC");
        builder.addOrderBy("name DESC");
        builder.addLimit(10);
        builder.addOffset(20);
        assertEquals("SELECT _id, name FROM Events WHERE (date > 5) AND (catId = 2) ORDER BY date ASC LIMIT 10 OFFSET 20",
                builder.getQuery());
    }

    @Test
    public void offsetNeedsLimitAndNullColumnsSelectAll() {
        SqlQueryBuilder builder = new SqlQueryBuilder(null, "Cats");
        // With no limit the offset is dropped, and null columns select *.
        builder.addOffset(3);
        assertEquals("SELECT * FROM Cats", builder.getQuery());
    }
}

/*
 * Stores and reads webhook responses in ResponseTable over JDBC, keyed both by a generated Id and
 * by the correlation id and request id pair. Each method borrows its own connection from the
 * DataSource and closes it before returning. An SQLException is printed and swallowed, which
 * leaves the collected list empty. Each method returns its collected rows through
 * JavaUtils.getFirstElementSafe.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesBase.helpers.JavaUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Optional;

import javax.sql.DataSource;

@SuppressWarnings("resource")
public class ResponseRepository {
    private final DataSource dataSource;

    public ResponseRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns the generated Id of the new row, read from the column named Id in the generated
     * keys; the result is empty when nothing was inserted or the insert failed.
     */
    public Optional<Long> insertResponse(String corrId, String reqId, String response) {
        var insertedId = new ArrayList<Long>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO ResponseTable(Correlation_id, Request_id, Response) VALUES(?, ? , ?)", Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, corrId);
            stmt.setString(2, reqId);
            stmt.setString(3, response);
            var affectedRows = stmt.executeUpdate();
            // Generated keys are read only when a row was actually written.
            if (affectedRows > 0) {
                var rs = stmt.getGeneratedKeys();
                while (rs.next()) {
                    insertedId.add(rs.getLong("Id"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(insertedId);
    }

    public Optional<String> getResponseHavingId(long id) {
        var responseList = new ArrayList<String>();
        try (Connection conn = dataSource.getConnection()) {
            // All matching rows are collected, but only the result of getFirstElementSafe is
            // returned.
            var stmt = conn.prepareStatement("SELECT Response FROM ResponseTable WHERE Id = ?");
            stmt.setLong(1, id);
            var rs = stmt.executeQuery();
            while (rs.next()) {
                responseList.add(rs.getString("Response"));
            }
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(responseList);
    }

    public Optional<String> getResponseHaving(String corrId, String reqId) {
        var responseList = new ArrayList<String>();
        try (Connection conn = dataSource.getConnection()) {
            // Nothing here enforces that the pair is unique; if several rows match, all are read
            // but only one is returned.
            var stmt = conn.prepareStatement("SELECT Response FROM ResponseTable WHERE Correlation_id = ? AND Request_id = ?");
            stmt.setString(1, corrId);
            stmt.setString(2, reqId);
            var rs = stmt.executeQuery();
            while (rs.next()) {
                responseList.add(rs.getString("Response"));
            }
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(responseList);
    }

    public Optional<Long> getResponseIdHaving(String corrId, String reqId) {
        var responseList = new ArrayList<Long>();
        try (Connection conn = dataSource.getConnection()) {
            // This is the same lookup as getResponseHaving but returns the row Id, which can then
            // be passed to getResponseHavingId.
            var stmt = conn.prepareStatement("SELECT Id FROM ResponseTable WHERE Correlation_id = ? AND Request_id = ?");
            stmt.setString(1, corrId);
            stmt.setString(2, reqId);
            var rs = stmt.executeQuery();
            while (rs.next()) {
                responseList.add(rs.getLong("Id"));
            }
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return JavaUtils.getFirstElementSafe(responseList);
    }
}

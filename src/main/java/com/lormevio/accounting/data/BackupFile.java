/*
 * Reads and writes one JSON backup object whose top-level keys each hold an array of database
 * records. The constructor fixes the direction. In write mode the writeXxx methods stream fields
 * straight to the file and finishWrite closes the object. In read mode the whole file is parsed up
 * front and the getXxx methods hand out iterators that convert records one at a time. Writers and
 * the BackupContent annotations use the same key strings, so a record written under a key is read
 * back from that key. Every get, write and finish method first goes through checkMode, so an
 * instance serves only its chosen direction.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.utils.DisplayUtils;
import com.lormevio.accounting.jz.JZApp;
import com.jsoniter.JsonIterator;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BackupFile implements Closeable {
    /**
     * Fixed at construction; it decides which of stream and content is set, with the other left
     * null.
     */
    private final boolean readMode;
    private final File file;
    /**
     * Set only in write mode and buffered at 2048 bytes, so written data may stay in memory until
     * the stream is closed.
     */
    private final JsonStream stream;
    /**
     * Set only in read mode; its array fields stay as untyped Any values until an iterator
     * converts them.
     */
    private final BackupContent content;

    /**
     * Write mode truncates or creates the file (append is false) and emits the opening brace at
     * once, so a complete object exists only after finishWrite. Read mode loads the whole file
     * into memory and parses it before returning, so parse errors surface here rather than in a
     * later getter.
     */
    public BackupFile(File file, boolean readMode) throws IOException {
        this.readMode = readMode;
        this.file = file;
        if (!readMode) {
            stream = new JsonStream(new FileOutputStream(file, false), 2048);
            stream.writeIndention();
            stream.writeObjectStart();
            content = null;
        } else {
            byte[] bytes = DisplayUtils.readBytes(new FileInputStream(file));
            content = JsonIterator.deserialize(JZApp.getJsoniterConfig(), bytes, BackupContent.class);
            stream = null;
        }
    }

    /**
     * Releases the output stream if the object is collected before close or finishWrite has run.
     */
    @Override
    protected void finalize() throws Throwable {
        DisplayUtils.closeQuietly(stream);
        super.finalize();
    }

    /**
     * Throws when the requested direction differs from the constructor's mode. For example,
     * calling writeUsers on a reader passes read=false while readMode=true, giving "Can't write
     * data while in read mode!".
     */
    private void checkMode(boolean read) {
        if (readMode != read) {
            throw new RuntimeException(String.format("Can't %s data while in %s mode!", read ? "read" : "write", readMode ? "read" : "write"));
        }
    }

    /**
     * Returns the stored code, or 1 when the file has no code key, because BackupContent starts
     * code at 1.
     */
    public int getCode() throws IOException {
        checkMode(true);
        return content.code;
    }

    /**
     * Comes from the desc key; null when that key is absent.
     */
    public String getDesc() throws IOException {
        checkMode(true);
        return content.desc;
    }

    /**
     * Comes from the lower-case syncversion key; 0 when absent, since the field is a primitive
     * long.
     */
    public long getSyncVersion() throws IOException {
        checkMode(true);
        return content.syncVersion;
    }

    /**
     * Iterates the bk_user array. When the key is missing, for instance because writeUsers skipped
     * an empty list, the iterator is empty rather than null.
     */
    public Iterator<User> getUsers() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.users, User.class);
    }

    public Iterator<UserBillType> getUserBillTypes() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.userBillTypes, UserBillType.class);
    }

    /**
     * Reads bk_user_charge. Each element becomes a UserCharge only when next() reaches it, so a
     * bad record fails partway through iteration, not in this call.
     */
    public Iterator<UserCharge> getUserCharges() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.userCharges, UserCharge.class);
    }

    /**
     * Reads bk_fund_info, the key writeFundAccounts uses. The getter name and the key differ, so
     * both sides must be kept in step when either changes.
     */
    public Iterator<FundAccount> getFundAccounts() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.fundAccounts, FundAccount.class);
    }

    /**
     * Reads bk_charge_period_config, the key written by writeAutoConfigs.
     */
    public Iterator<AutoConfig> getAutoConfigs() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.autoConfigs, AutoConfig.class);
    }

    public Iterator<Budget> getBudgets() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.budgets, Budget.class);
    }

    public Iterator<BooksType> getBooksTypes() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.booksTypes, BooksType.class);
    }

    public Iterator<Member> getMembers() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.members, Member.class);
    }

    public Iterator<MemberCharge> getMemberCharges() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.memberCharges, MemberCharge.class);
    }

    public Iterator<Remind> getReminds() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.reminds, Remind.class);
    }

    /**
     * Reads bk_user_credit, matching writeCreditExtras.
     */
    public Iterator<CreditExtra> getCreditExtras() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.creditExtras, CreditExtra.class);
    }

    /**
     * Reads bk_loan, matching writeLoanOweds.
     */
    public Iterator<LoanOwed> getLoanOweds() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.loanOweds, LoanOwed.class);
    }

    public Iterator<CreditRepayment> getCreditRepayments() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.creditRepayments, CreditRepayment.class);
    }

    public Iterator<TransferCycle> getTransferCycles() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.transferCycles, TransferCycle.class);
    }

    /**
     * Each call builds a fresh iterator over the parsed content, so calling a getter twice walks
     * the same records again from the start.
     */
    public Iterator<ShareBooks> getShareBooks() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.shareBooks, ShareBooks.class);
    }

    public Iterator<ShareBooksMember> getShareBooksMembers() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.shareBooksMembers, ShareBooksMember.class);
    }

    public Iterator<ShareBooksFriendsMark> getShareBooksFriendsMarks() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.shareBooksFriendsMarks, ShareBooksFriendsMark.class);
    }

    public Iterator<Wish> getWishes() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.wishes, Wish.class);
    }

    public Iterator<WishCharge> getWishCharges() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.wishCharges, WishCharge.class);
    }

    public Iterator<RecycleBin> getRecycleBins() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.recycleBins, RecycleBin.class);
    }

    public Iterator<FixedFinanceProduct> getFixedFinanceProducts() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.fixedFinanceProducts, FixedFinanceProduct.class);
    }

    /**
     * Reads bk_user_fund_bill, the key writeFundBillTypes uses.
     */
    public Iterator<FundBillType> getFundBillTypes() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.fundBillTypes, FundBillType.class);
    }

    public Iterator<ExpenseCharge> getExpenseCharges() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.expenseCharges, ExpenseCharge.class);
    }

    public Iterator<ExpenseProject> getExpenseProjects() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.expenseProjects, ExpenseProject.class);
    }

    /**
     * Reads bk_user_images, the last array key a writer here emits.
     */
    public Iterator<UserImages> getUserImages() throws IOException {
        checkMode(true);
        return new AnyIterator<>(content.userImages, UserImages.class);
    }

    /**
     * Writes the closing brace and closes the stream, then returns the same File given to the
     * constructor. The file holds a complete JSON object only after this returns.
     */
    public File finishWrite() throws IOException {
        checkMode(false);
        stream.writeObjectEnd();
        stream.close();
        return file;
    }

    /**
     * Unlike finishWrite, close writes no closing brace, so a writer ended only through close
     * leaves the object unterminated.
     */
    @Override
    public void close() {
        DisplayUtils.closeQuietly(stream);
    }

    /**
     * Writes its field with no leading separator, so it must be the first write after
     * construction. Every later writer calls writeMore to separate its field from the one before.
     */
    public void writeCode(int code) throws IOException {
        checkMode(false);
        stream.writeObjectField("code");
        stream.writeVal(code);
    }

    /**
     * A null or empty list writes nothing, so the key is left out of the file and getUsers later
     * yields an empty iterator.
     */
    public void writeUsers(List<User> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_user");
            // The anonymous TypeLiteral subclass keeps the generic type List<User> at runtime, so
            // jsoniter encodes each element with User's fields instead of as an erased List
            // element.
            stream.writeVal(new TypeLiteral<List<User>>() {
            }, data);
        }
    }

    public void writeUserBillTypes(List<UserBillType> data) throws IOException {
        checkMode(false);
        if (data != null &&data.size() != 0) {
            stream.writeMore();
            // The key must equal the @JsonProperty on BackupContent.userBillTypes, or the data
            // written here is not read back.
            stream.writeObjectField("bk_user_bill_type");
            stream.writeVal(new TypeLiteral<List<UserBillType>>() {
            }, data);
        }
    }

    public void writeUserCharges(List<UserCharge> data) throws IOException {
        checkMode(false);
        if (data != null &&data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_user_charge");
            stream.writeVal(new TypeLiteral<List<UserCharge>>() {
            }, data);
        }
    }

    public void writeFundAccounts(List<FundAccount> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            // The key bk_fund_info does not follow the record type's name; getFundAccounts reads
            // the same key.
            stream.writeObjectField("bk_fund_info");
            stream.writeVal(new TypeLiteral<List<FundAccount>>() {
            }, data);
        }
    }

    public void writeAutoConfigs(List<AutoConfig> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_charge_period_config");
            stream.writeVal(new TypeLiteral<List<AutoConfig>>() {
            }, data);
        }
    }

    public void writeBudgets(List<Budget> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_user_budget");
            stream.writeVal(new TypeLiteral<List<Budget>>() {
            }, data);
        }
    }

    public void writeBooksTypes(List<BooksType> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_books_type");
            stream.writeVal(new TypeLiteral<List<BooksType>>() {
            }, data);
        }
    }

    public void writeMembers(List<Member> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_member");
            stream.writeVal(new TypeLiteral<List<Member>>() {
            }, data);
        }
    }

    public void writeMemberCharges(List<MemberCharge> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_member_charge");
            stream.writeVal(new TypeLiteral<List<MemberCharge>>() {
            }, data);
        }
    }

    public void writeReminds(List<Remind> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            // Stored under bk_user_remind and read back by getReminds.
            stream.writeObjectField("bk_user_remind");
            stream.writeVal(new TypeLiteral<List<Remind>>() {
            }, data);
        }
    }

    public void writeCreditExtras(List<CreditExtra> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_user_credit");
            stream.writeVal(new TypeLiteral<List<CreditExtra>>() {
            }, data);
        }
    }

    public void writeLoanOweds(List<LoanOwed> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_loan");
            stream.writeVal(new TypeLiteral<List<LoanOwed>>() {
            }, data);
        }
    }

    public void writeCreditRepayments(List<CreditRepayment> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_credit_repayment");
            stream.writeVal(new TypeLiteral<List<CreditRepayment>>() {
            }, data);
        }
    }

    public void writeTransferCycles(List<TransferCycle> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_transfer_cycle");
            stream.writeVal(new TypeLiteral<List<TransferCycle>>() {
            }, data);
        }
    }

    public void writeShareBooks(List<ShareBooks> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_share_books");
            stream.writeVal(new TypeLiteral<List<ShareBooks>>() {
            }, data);
        }
    }

    public void writeShareBooksMembers(List<ShareBooksMember> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            // Written before the friends-mark key while BackupContent declares them the other way
            // round; reading matches fields by key name, so the order of keys does not matter.
            stream.writeObjectField("bk_share_books_member");
            stream.writeVal(new TypeLiteral<List<ShareBooksMember>>() {
            }, data);
        }
    }

    public void writeShareBooksFriendsMarks(List<ShareBooksFriendsMark> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_share_books_friends_mark");
            stream.writeVal(new TypeLiteral<List<ShareBooksFriendsMark>>() {
            }, data);
        }
    }

    public void writeWishes(List<Wish> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_wish");
            stream.writeVal(new TypeLiteral<List<Wish>>() {
            }, data);
        }
    }

    public void writeWishCharges(List<WishCharge> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_wish_charge");
            stream.writeVal(new TypeLiteral<List<WishCharge>>() {
            }, data);
        }
    }

    public void writeRecycleBins(List<RecycleBin> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_recycle");
            stream.writeVal(new TypeLiteral<List<RecycleBin>>() {
            }, data);
        }
    }

    public void writeFixedFinanceProducts(List<FixedFinanceProduct> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_fixed_finance_product");
            stream.writeVal(new TypeLiteral<List<FixedFinanceProduct>>() {
            }, data);
        }
    }

    public void writeFundBillTypes(List<FundBillType> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_user_fund_bill");
            stream.writeVal(new TypeLiteral<List<FundBillType>>() {
            }, data);
        }
    }

    public void writeExpenseCharges(List<ExpenseCharge> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_expense_charge");
            stream.writeVal(new TypeLiteral<List<ExpenseCharge>>() {
            }, data);
        }
    }

    public void writeExpenseProjects(List<ExpenseProject> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_expense_project");
            stream.writeVal(new TypeLiteral<List<ExpenseProject>>() {
            }, data);
        }
    }

    /**
     * Same pattern as the other writers: skipped when empty, otherwise a separator, the
     * bk_user_images key and the typed list.
     */
    public void writeUserImages(List<UserImages> data) throws IOException {
        checkMode(false);
        if (data != null && data.size() != 0) {
            stream.writeMore();
            stream.writeObjectField("bk_user_images");
            stream.writeVal(new TypeLiteral<List<UserImages>>() {
            }, data);
        }
    }

    // Converts each element of a JSON array to the given type as it is iterated.
    private static class AnyIterator<E> implements Iterator<E> {
        /**
         * Null when the source key was absent; hasNext and next treat that as an empty sequence.
         */
        private Iterator<Any> items;
        private Class<E> elementClass;

        /**
         * asList exposes the elements of the JSON array; a null Any produces no iterator at all.
         */
        AnyIterator(Any any, Class<E> elementClass) {
            this.items = any == null ? null : any.asList().iterator();
            this.elementClass = elementClass;
        }

        @Override
        public boolean hasNext() {
            // False both when the array is missing and once every element has been consumed.
            return items != null && items.hasNext();
        }

        @Override
        public E next() {
            // Converts one element per call with Any.as. With a missing array it returns null
            // instead of throwing, while past the end of a present array the list iterator throws
            // NoSuchElementException.
            return items == null ? null : items.next().as(elementClass);
        }
    }

    private static class BackupContent {

        /**
         * Declared ahead of the other fields, but fields are matched by key name only, so
         * declaration order has no effect on parsing.
         */
        @JsonProperty("bk_user_fund_bill")
        private Any fundBillTypes;
        @JsonProperty("bk_expense_charge")
        private Any expenseCharges;
        @JsonProperty("bk_expense_project")
        private Any expenseProjects;
        @JsonProperty("bk_user_images")
        private Any userImages;

        @JsonProperty("desc")
        private String desc;
        @JsonProperty("syncversion")
        private long syncVersion;

        @JsonProperty("bk_user")
        private Any users;
        @JsonProperty("bk_bill_type")
        private Any billTypes;
        @JsonProperty("bk_user_bill")
        private Any userBills;
        @JsonProperty("bk_user_bill_type")
        private Any userBillTypes;
        @JsonProperty("bk_user_charge")
        private Any userCharges;
        @JsonProperty("bk_fund_info")
        private Any fundAccounts;
        @JsonProperty("bk_charge_period_config")
        private Any autoConfigs;
        @JsonProperty("bk_user_budget")
        private Any budgets;
        @JsonProperty("bk_books_type")
        private Any booksTypes;
        @JsonProperty("bk_member")
        private Any members;
        @JsonProperty("bk_member_charge")
        private Any memberCharges;
        @JsonProperty("bk_user_remind")
        private Any reminds;
        @JsonProperty("bk_user_credit")
        private Any creditExtras;
        @JsonProperty("bk_loan")
        private Any loanOweds;
        @JsonProperty("bk_credit_repayment")
        private Any creditRepayments;
        @JsonProperty("bk_transfer_cycle")
        private Any transferCycles;
        @JsonProperty("bk_share_books")
        private Any shareBooks;
        @JsonProperty("bk_share_books_friends_mark")
        private Any shareBooksFriendsMarks;
        @JsonProperty("bk_share_books_member")
        private Any shareBooksMembers;
        @JsonProperty("bk_wish")
        private Any wishes;
        @JsonProperty("bk_wish_charge")
        private Any wishCharges;
        @JsonProperty("bk_recycle")
        private Any recycleBins;
        @JsonProperty("bk_fixed_finance_product")
        private Any fixedFinanceProducts;

        /**
         * Starts at 1, which getCode returns when the file has no code key. A file produced by
         * writeCode carries its own value, which replaces this default on read.
         */
        @JsonProperty("code")
        private int code = 1;
    }
}

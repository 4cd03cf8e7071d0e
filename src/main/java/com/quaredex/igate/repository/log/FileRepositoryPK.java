/*
 * Composite key that identifies one row of IGT_FILE_REPOSITORY by five values, embedded in the
 * owning entity so JPA maps each field to the named column. Equality and hashing cover all five
 * fields, which JPA and hash-based collections rely on to treat two key objects as the same row.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_FILE_REPOSITORY: FILE_MODE, ADAPTER_ID, FILE_DATE, FILE_NAME, FILE_SEQUENCE.
 */
@Embeddable
public class FileRepositoryPK implements Serializable {
	/**
	 * Fixed so a serialized key stays readable after recompiling, as long as the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive char, so a key made with the no-arg constructor holds the zero char here, not
	 * null.
	 */
	@Column(name = "FILE_MODE")
	private char fileMode;
	@Column(name = "ADAPTER_ID")
	private String adapterId;
	@Column(name = "FILE_DATE")
	private String fileDate;
	@Column(name = "FILE_NAME")
	private String fileName;
	@Column(name = "FILE_SEQUENCE")
	private int fileSequence;

	/**
	 * Needed by JPA to create the key when loading; it leaves the strings null and the sequence at
	 * 0.
	 */
	public FileRepositoryPK() {
	}

	public FileRepositoryPK(char fileMode, String adapterId, String fileDate, String fileName, int fileSequence) {
		this.fileMode = fileMode;
		this.adapterId = adapterId;
		this.fileDate = fileDate;
		this.fileName = fileName;
		this.fileSequence = fileSequence;
	}

	public char getFileMode() {
		return fileMode;
	}

	public void setFileMode(char fileMode) {
		this.fileMode = fileMode;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getFileDate() {
		return fileDate;
	}

	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileSequence() {
		return fileSequence;
	}

	public void setFileSequence(int fileSequence) {
		this.fileSequence = fileSequence;
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes the char and int and hashes a null string as 0, so a half-filled key
		// still hashes without error.
		return Objects.hash(fileMode, adapterId, fileDate, fileName, fileSequence);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain key.
		if (obj == null || getClass() != obj.getClass())
			return false;
		FileRepositoryPK other = (FileRepositoryPK) obj;
		return fileMode == other.fileMode && Objects.equals(adapterId, other.adapterId) && Objects.equals(fileDate, other.fileDate) && Objects.equals(fileName, other.fileName) && fileSequence == other.fileSequence;
	}

	@Override
	public String toString() {
		return "FileRepositoryPK [fileMode=" + fileMode + ", adapterId=" + adapterId + ", fileDate=" + fileDate + ", fileName=" + fileName + ", fileSequence=" + fileSequence + "]";
	}
}

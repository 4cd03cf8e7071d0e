package com.quaredex.igate.rule.operation;

import java.util.List;

/**
 * A node of an operation flow, backed by an XML element. Its index is unique within its own scope,
 * and getFullIndex qualifies it by the parent scope's index.
 */
public interface OperationNode extends OperationItem {
	/**
	 * OperationNode 유형
	 */
	public enum OperationNodeType {
		/**
		 * 영역노드
		 */
		Scope,
		/**
		 * 시작노드
		 */
		Start,
		/**
		 * 예외처리노드
		 */
		FaultHandler,
		/**
		 * 예외발행노드
		 */
		Throw,
		/**
		 * 예외재발행노드
		 */
		ReThrow,
		/**
		 * 종료노드
		 */
		End,
		/**
		 * 조건 분기 노드
		 */
		Condition,
		/**
		 * 목록반복노드
		 */
		ForEach,
		/**
		 * 조건반복노드
		 */
		While,
		/**
		 * 반복문중지노드
		 */
		Break,
		/**
		 * 반복문계속노드
		 */
		Continue,
		/**
		 * 다중분기 노드
		 */
		Switch,
		/**
		 * Switch 조건 노드
		 */
		Case,
		/**
		 * Switch 기본 노드
		 */
		Default,
		/**
		 * Fork 노드
		 */
		Fork,
		/**
		 * 호출노드
		 */
		Activity,
		/**
		 * Operation 노드
		 */
		Operation,
		/**
		 * Assign 노드
		 */
		Script,
		/**
		 * Query 노드
		 */
		Query,
		/**
		 * Service 노드
		 */
		Service,
		/**
		 * Response 노드
		 */
		Response,
		/**
		 * 호출노드
		 */
		InvokeActivity,
		/**
		 * 호출노드
		 */
		InvokeOperation,
		/**
		 * 내부 시작노드
		 */
		StartInternal,
		/**
		 * 내부 종료노드
		 */
		EndInternal,
	};

	/**
	 * 현재 TransitionItem의 상단 연결 위치
	 */
	static public final String TOP_INDEX = "top";
	/**
	 * 현재 TransitionItem의 좌측 연결 위치
	 */
	static public final String LEFT_INDEX = "left";
	/**
	 * 현재 TransitionItem의 우측 연결 위치
	 */
	static public final String RIGHT_INDEX = "right";
	/**
	 * 현재 TransitionItem의 하단 연결 위치
	 */
	static public final String BOTTOM_INDEX = "bottom";

	/**
	 * 현재 TransitionItem의 유형 반환한다.
	 */
	OperationNodeType getOperationNodeType();

	/**
	 * 고유키를 반환한다.
	 */
	String getUniqueKey();

	/**
	 * TransitionItem의 목록내 고유한 인덱스 반환한다.
	 *
	 * @return 고유한 인덱스
	 */
	String getFullIndex();

	/**
	 * TransitionItem의 고유 인덱스를 반환한다.
	 * 
	 * @return TransitionItem 고유 인덱스
	 */
	String getIndex();

	/**
	 * TransitionItem의 index를 변경한다.
	 * 
	 * @param index 변경할 인덱스
	 */
	void setIndex(int index);

	/**
	 * 관계된 목표 TransitionItem의 목록을 반환한다.
	 * 
	 * @return 목표 TransitionItem 목록
	 */
	String[] getNexts();

	/**
	 * X좌표 반환한다.
	 * 
	 * @return X좌표
	 */
	int getX();

	/**
	 * X좌표 설정한다.
	 * 
	 * @param x X좌표
	 */
	void setX(int x);

	/**
	 * Y좌표 반환한다.
	 * 
	 * @return Y좌표
	 */
	int getY();

	/**
	 * Y좌표 설정한다.
	 * 
	 * @param y Y좌표
	 */
	void setY(int y);

	/**
	 * Transitions for which this node is the source end; removeOperationNode copies this list
	 * before disconnecting, so disconnecting may change it while it is being walked.
	 */
	List<Transition> getSourceTransitions();

	/**
	 * Transitions for which this node is the target end; like the source list, it must be copied
	 * before disconnecting each entry.
	 */
	List<Transition> getTargetTransitions();

	/**
	 * 다른 TransitionItem과 연결한다.
	 * 
	 * @param transition 2 TransitionItem간의 연결선
	 */
	void addTransition(Transition transition);

	/**
	 * 연결된 다른 TransitionItem을 해제한다.
	 * 
	 * @param transition 해제할 TransitionItem의 연결선
	 */
	void removeTransition(Transition transition);
}

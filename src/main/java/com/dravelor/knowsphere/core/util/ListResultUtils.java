package com.dravelor.knowsphere.core.util;

import java.util.List;

import run.halo.app.extension.ListResult;

/**
 * 列表结果分页工具类。
 * <p>用于先拉取全部匹配项、再在内存中聚合（如去重、计数、跨实体查询）后分页的场景。</p>
 * <p>页码从 0 开始。</p>
 */
public final class ListResultUtils {

	private ListResultUtils() {
		// 工具类，禁止实例化
	}

	private static final int DEFAULT_PAGE = 0;
	private static final int DEFAULT_SIZE = 20;

	/**
	 * 规范化页码（<0 视为 0）。
	 *
	 * @param page 原始页码
	 * @return 非负页码
	 */
	public static int normalizePage(Integer page) {
		return page != null && page >= 0 ? page : DEFAULT_PAGE;
	}

	/**
	 * 规范化分页大小（<=0 回退默认 20）。
	 *
	 * @param size 原始大小
	 * @return 正整数大小
	 */
	public static int normalizeSize(Integer size) {
		return size != null && size > 0 ? size : DEFAULT_SIZE;
	}

	/**
	 * 对已完整加载的列表进行内存分页，包装为 Halo ListResult。
	 *
	 * @param items 全量已加载项
	 * @param page  页码（0-based，可为 null）
	 * @param size  页大小（可为 null）
	 * @param <T>   元素类型
	 * @return 包装的 ListResult
	 */
	public static <T> ListResult<T> paginate(List<T> items, Integer page, Integer size) {
		int p = normalizePage(page);
		int s = normalizeSize(size);
		int total = items.size();
		// Start and end are clamped to the total, so a page past the end gives an empty page
		// rather than a subList error. Example: 45 items, size 20, page 2 gives 40..45; page 3
		// gives 45..45, which is empty.
		int from = Math.min(p * s, total);
		int to = Math.min(from + s, total);
		// subList is a view backed by items, not a copy, so changing items afterwards also changes
		// this page.
		List<T> pageItems = from < to ? items.subList(from, to) : List.of();
		// The result carries the normalized page and size, not the raw arguments.
		return new ListResult<>(p, s, total, pageItems);
	}

	/**
	 * 沿用源 ListResult 的分页信息（页码、大小、总数），替换为映射后的元素列表。
	 *
	 * @param listResult 源列表结果
	 * @param mapped     映射后的元素列表
	 * @param <T>        源元素类型
	 * @param <R>        目标元素类型
	 * @return 包装的 ListResult
	 */
	public static <T, R> ListResult<R> map(ListResult<T> listResult, List<R> mapped) {
		return new ListResult<>(listResult.getPage(), listResult.getSize(), listResult.getTotal(), mapped);
	}
}

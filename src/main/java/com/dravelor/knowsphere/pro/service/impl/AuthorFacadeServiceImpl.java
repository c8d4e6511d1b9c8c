/*
 * Lists the authors to display for a target, given either as a type and name pair or as a column,
 * question or post. Each overload asks ContentAuthorBindingService for the effective bindings of
 * that target and turns every binding into an AuthorDisplayVo, keeping the binding order.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.pro.extension.Column;
import com.dravelor.knowsphere.pro.extension.Question;
import com.dravelor.knowsphere.pro.service.AuthorFacadeService;
import com.dravelor.knowsphere.pro.service.ContentAuthorBindingService;
import com.dravelor.knowsphere.pro.vo.AuthorDisplayVo;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Post;

/**
 * 作者展示门面实现
 * 
 * 职责：对外提供统一的作者展示接口，内部委托给 ContentAuthorBindingService。
 */
@Service
@RequiredArgsConstructor
public class AuthorFacadeServiceImpl implements AuthorFacadeService {

    private final ContentAuthorBindingService contentAuthorBindingService;

    @Override
    public Mono<List<AuthorDisplayVo>> listAuthors(String targetType, String targetName) {
        // The result keeps the binding order, and an empty binding list produces an empty display
        // list.
        return contentAuthorBindingService.listEffectiveBindings(targetType, targetName)
                .map(bindings -> bindings.stream()
                        .map(AuthorDisplayVo::from)
                        .toList());
    }

    @Override
    public Mono<List<AuthorDisplayVo>> listAuthors(Column column) {
        return contentAuthorBindingService.listEffectiveBindings(column)
                .map(bindings -> bindings.stream()
                        .map(AuthorDisplayVo::from)
                        .toList());
    }

    @Override
    public Mono<List<AuthorDisplayVo>> listAuthors(Question question) {
        return contentAuthorBindingService.listEffectiveBindings(question)
                .map(bindings -> bindings.stream()
                        .map(AuthorDisplayVo::from)
                        .toList());
    }

    @Override
    public Mono<List<AuthorDisplayVo>> listAuthors(Post post) {
        return contentAuthorBindingService.listEffectiveBindings(post)
                .map(bindings -> bindings.stream()
                        .map(AuthorDisplayVo::from)
                        .toList());
    }
}
